/*
 * Checks that ReportIn.Evaluator adds pv_ct per key, built from an extend code and its listed
 * column values. It also checks that a partial from one evaluator, merged into another, sums into
 * the same keys, with totals returned as whole-number text.
 */
package udaf;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReportInTest {
    @Test
    public void sumsPvPerKeyOverMergedPartials() {
        // Hive hands each map over as a HashMap, and getDimInfo reads them as such
        Map<String,String> extend = new HashMap<String,String>(Map.of("1001", "product", "1004", "product,page_type"));
        ReportIn.Evaluator first = new ReportIn.Evaluator();
        first.iterate(Map.of("product", "music", "page_type", "home", "pv_ct", "5"), extend);
        first.iterate(Map.of("product", "music", "page_type", "song", "pv_ct", "3"), extend);
        ReportIn.Evaluator second = new ReportIn.Evaluator();
        second.iterate(Map.of("product", "music", "page_type", "home", "pv_ct", "1"), extend);
        second.iterate(Map.of("product", "radio", "page_type", "home", "pv_ct", "4"), extend);
        second.merge(first.terminatePartial());
        // 1004;music||home|| is 5 from the first evaluator plus 1 from the second = 6, and
        // 1001;music|| is 5+3+1 = 9.
        assertEquals(Map.of("1001;music||", "9", "1001;radio||", "4", "1004;music||home||", "6",
                "1004;music||song||", "3", "1004;radio||home||", "4"), second.terminate());
    }
}
