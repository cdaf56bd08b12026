/*
 * Checks RevisitRGI.Evaluator, fed dimension columns, a row holding a 31-character visit string
 * with first_date and run_date, the extend key map and per-code flag patterns. Per key it reports
 * window tags such as 1day_visit as "0" or "1", plus counters like 1_1_visit_flag that add up over
 * rows, with position i of past31days meaning i days before run_date.
 */
package udaf;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class RevisitRGITest {
	private static final Map<String, String> COL = Map.of("product", "music", "device_type", "ios");
	private static final Map<String, String> EXTEND = Map.of("1001", "product", "1002", "product,device_type");
	/**
	 * The x in each pattern becomes a window length, giving names such as 1_1_visit_flag for 1001
	 * and 7_visit_flag for 1002.
	 */
	private static final Map<String, String> LAST_VALUE = Map.of("1001", "x_1_visit_flag,x_revisit_flag,x_1_new_flag",
			"1002", "x_visit_flag,x_revisit_flag,x_new_flag");

	/**
	 * Reads name/value pairs and checks each tag, using the name as the failure message.
	 */
	private static void assertTags(Map<String, String> result, String... tagValues) {
		for (int i = 0; i < tagValues.length; i += 2)
			assertEquals(tagValues[i], tagValues[i + 1], result.get(tagValues[i]));
	}

	@Test
	public void flagsVisitRevisitAndNewOverMergedPartials() throws Exception {
		Map<String, String> data = Map.of("past31days", "1101010101010101010101010101010",
				"first_date", "20140818", "run_date", "20140819");
		RevisitRGI.Evaluator first = new RevisitRGI.Evaluator();
		first.iterate(COL, data, EXTEND, LAST_VALUE);
		RevisitRGI.Evaluator second = new RevisitRGI.Evaluator();
		second.iterate(COL, data, EXTEND, LAST_VALUE);
		// Both evaluators saw the same row, so the merged counters read 2.0.
		second.merge(first.terminatePartial());
		Map<String, Map<String, String>> results = second.terminate();
		// 1day_newvisit is 1 since first_date is one day before run_date, 3day_visit is 1 from the
		// 1 at position 3, and 30day_visit is 0 from the 0 at position 30.
		assertTags(results.get("1001;music||"), "1_1_visit_flag", "2.0", "1day_visit", "1", "1day_revisit", "1",
				"1day_newvisit", "1", "1day_newrevisit", "1", "3day_visit", "1", "3day_newvisit", "0", "30day_visit", "0");
		assertTags(results.get("1002;music||ios||"), "7_visit_flag", "2.0", "7day_visit", "1", "7day_revisit", "1",
				"1day_newvisit", "1", "3day_newvisit", "0");
	}

	@Test
	public void windowsTakeTheDatesAndDaysGivenInData() throws Exception {
		// visited today, 4 and 30 days ago; first seen 4 days before run_date
		RevisitRGI.Evaluator evaluator = new RevisitRGI.Evaluator();
		evaluator.iterate(COL, Map.of("past31days", "1000100000000000000000000000001",
				"first_date", "20140815", "run_date", "20140819"), EXTEND, LAST_VALUE);
		Map<String, Map<String, String>> results = evaluator.terminate();
		// x_visit_flag: a visit in days 3 to 5 ago; x_new_flag: first seen 3 to 5 days ago
		assertTags(results.get("1002;music||ios||"), "1day_visit", "0", "3day_visit", "1", "7day_visit", "0",
				"3day_revisit", "1", "7day_revisit", "0", "1day_newvisit", "0", "3day_newvisit", "1",
				"3day_newrevisit", "1", "7day_newvisit", "0");
		// x_1_visit_flag and x_1_new_flag: exactly 3 (or 30) days ago
		assertTags(results.get("1001;music||"), "3day_visit", "0", "3day_revisit", "0", "3day_newvisit", "0",
				"1day_revisit", "0", "30day_visit", "1");
	}
}
