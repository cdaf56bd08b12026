/*
 * Checks that PlayRGI.Evaluator sums every data field per output key, both over iterate calls and
 * over a partial merged in from a second evaluator. The extend map gives each code the
 * comma-separated columns whose values form the key "code;v1||v2||", and sums come back as double
 * text.
 */
package udaf;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class PlayRGITest {
    @Test
    public void sumsEachDataFieldPerKeyOverMergedPartials() {
        Map<String,String> extend = Map.of("1001", "product", "1002", "product,product_type");
        Map<String,String> apk = Map.of("product", "nativeapp", "product_type", "apk");
        PlayRGI.Evaluator first = new PlayRGI.Evaluator();
        first.iterate(apk, Map.of("req_ct", "1", "60_play", "0"), extend);
        first.iterate(apk, Map.of("req_ct", "2", "60_play", "1"), extend);
        PlayRGI.Evaluator second = new PlayRGI.Evaluator();
        second.iterate(apk, Map.of("req_ct", "0", "60_play", "0"), extend);
        second.iterate(Map.of("product", "nativeapp", "product_type", "exe"), Map.of("req_ct", "3", "60_play", "2"), extend);
        second.merge(first.terminatePartial());
        // req_ct under 1001 is 1+2+0+3 = 6.0 because product alone ignores product_type, while the
        // apk key gets only 1+2+0 = 3.0.
        assertEquals(Map.of("1001;nativeapp||", Map.of("req_ct", "6.0", "60_play", "3.0"),
                "1002;nativeapp||apk||", Map.of("req_ct", "3.0", "60_play", "1.0"),
                "1002;nativeapp||exe||", Map.of("req_ct", "3.0", "60_play", "2.0")), second.terminate());
    }
}
