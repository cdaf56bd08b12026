/*
 * Hive aggregate that, per group key, counts visit, revisit and new-user signals over 1, 3, 7, 30,
 * 60 and 90 day windows and turns them into 0/1 flags. iterate builds a group key in the shared
 * buffer sb for each sub_id, then calls GetVisitTag and GetNewTag, which update the count map for
 * whatever key sb holds at that moment. terminatePartial hands the nested map out, merge adds
 * partial counts by key and tag, and terminate writes the Nday_visit, revisit, newvisit and
 * newrevisit flags into the same maps.
 */
package udaf;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

public class RevisitRGI extends UDAF {
	public static class Evaluator implements UDAFEvaluator {
		
		private Map<String, Map<String, String>> results;//存储所有结果
		private Map<String, List<String>> keys;//存储sub_id及product,device_type字段关系
		/**
		 * Current group key: the sub_id, then each related column value followed by "||", e.g.
		 * "1002;music||ios||". Both tag helpers read it, so it must be filled before they run.
		 */
		private StringBuffer sb;

		private DateFormat df; //字符型日期转换时间毫秒
		/**
		 * Today's date as yyyyMMdd, fixed when init runs; used when a row lacks first_date or
		 * run_date.
		 */
		private String today;
		
		public Evaluator() {
			init();
		}
		
		/**
		 * Resets counts and date state; keys is left as is, so the sub_id mapping from the first
		 * iterate call stays.
		 */
		public void init() {
			results = new HashMap<String, Map<String, String>>();
			sb = new StringBuffer();
			df = new SimpleDateFormat("yyyyMMdd");
			today = df.format(new Date());
		}
		
		/**
		 * Counts one hit for tag under the key in sb. The first hit stores "1"; later hits go
		 * through Double, so a second hit gives "2.0". A null tag changes nothing, and the result
		 * is true every time.
		 */
		public boolean GetVisitTag(String tag) {
			if (tag != null) {
				Map<String, String> result = results.get(sb.toString());
				if(result == null){
					result = new HashMap<String, String>();
					result.put(tag, "1");
					results.put(sb.toString(),result);
				}
				else{
					if(result.get(tag) == null){
						result.put(tag, "1");
					}
					else{
						result.put(tag, String.valueOf(Double.valueOf(result.get(tag))+1));
					}
				}
			}
			return true;
		}
		
		/**
		 * Records whether the day gap diff falls in [left, right]. Inside the window it stores "0"
		 * or keeps the count by adding 0; above right or negative it stores "1" or adds one; 0 <=
		 * diff < left leaves the tag untouched. So a tag stays 0 only while every row was inside
		 * the window, e.g. diff 1 with [1, 1] gives "0" and diff 2 gives "1".
		 */
		public boolean GetNewTag(String tag,long diff,int left,int right) {
			if (tag != null && left <= right) {
				Map<String, String> result = results.get(sb.toString());
				if(diff >= left && diff <=right){
					if(result == null){
						result = new HashMap<String, String>();
						result.put(tag, "0");
						results.put(sb.toString(),result);
					}
					else{
						if(result.get(tag) == null){
							result.put(tag, "0");
						}
						else{
							result.put(tag, String.valueOf(Double.valueOf(result.get(tag))+0));
						}
					}
				}else if(diff > right || diff < 0){
					if(result == null){
						result = new HashMap<String, String>();
						result.put(tag, "1");
						results.put(sb.toString(),result);
					}
					else{
						if(result.get(tag) == null){
							result.put(tag, "1");
						}
						else{
							result.put(tag, String.valueOf(Double.valueOf(result.get(tag))+1));
						}
					}
				}
			}
			return true;
		}
		
		public boolean iterate(Map<String, String> col,Map<String, String> data,Map<String, String> extend,Map<String, String> lastValue) throws ParseException {
			//提取sub_id关联字段
			if(keys == null){
				// Built from extend once, on the first row: each sub_id maps to the
				// comma-separated column names that form its group key.
				keys = new HashMap<String,List<String>>();
				for(Entry<String, String> entry:extend.entrySet())
					keys.put(entry.getKey(), Arrays.asList(entry.getValue().split(",")));
			}
			
			int[] days = { 1, 3, 7, 30 ,60 , 90};
			boolean isRun;//判断当前时间段是否要运行
			
			// Missing history becomes "", which makes every window check below false.
			String past31days  = data.get("past31days") == null ? "" : data.get("past31days");  //31天标示
			String first_date  = data.get("first_date") == null ? today : data.get("first_date");  //该会员激活日期
			String run_date  = data.get("run_date") == null ? today : data.get("run_date");
			String calc_field = "";
			
			for(Entry<String, List<String>> entry : keys.entrySet()){
				// Clear the shared buffer so each sub_id starts a fresh key; a column absent from
				// col is appended as "null".
				sb.setLength(0);
				sb.append(entry.getKey()).append(";");
				List<String> fields = entry.getValue();
				for(String field : fields)
					sb.append(col.get(field)).append("||");
				
				// Requested tags for this sub_id, matched by substring; "x_1_visit_flag" does not
				// contain "x_visit_flag", so the two visit branches stay apart.
				calc_field = lastValue.get(entry.getKey());
				
				for (int i = 0; i < days.length; i++) {
					String tag = "";
					isRun = false;
					
					if (calc_field.contains("x_visit_flag")) {
						tag = String.valueOf(days[i]) + "_visit_flag";
						// Checks characters d to 2d-1 and needs a length above 3d; with the
						// 31-character test history, d=1 checks index 1, while d=30, 60 and 90
						// always give false.
						isRun = past31days.length() > 3*days[i] ? past31days.substring(days[i] , 2*days[i]).contains("1") : false;
					} else if (calc_field.contains("x_1_visit_flag")){
						tag = String.valueOf(days[i]) + "_1_visit_flag";
						// Checks only the character at index d.
						isRun = past31days.length() > days[i] ? past31days.substring(days[i] , days[i]+1).contains("1") : false;
					}
					
					if (isRun){
						GetVisitTag(tag);
						isRun = false;
					}

					if (calc_field.contains("x_revisit_flag")) {
						tag = String.valueOf(days[i]) + "_revisit_flag";
						// Checks the first d characters, e.g. indices 0 to 6 for d=7.
						isRun = past31days.length() > days[i] ? past31days.substring(0 , days[i]).contains("1") : false;
					}
					
					if (isRun){
						GetVisitTag(tag);
						isRun = false;
					}
					
					//计算run_date与first_date的时间差
					long day_diff = 0L;
					try {
						// Whole days by integer division of the millisecond gap: 20140818 to
						// 20140819 gives 1.
						day_diff = df.parse(run_date).getTime() - df.parse(first_date).getTime();
						day_diff = day_diff / (24 * 60 * 60 * 1000);
					} catch (ParseException e) {
						System.out.println(e.getMessage());
						// An unparsable date skips only the new-flag step for this window; its
						// visit counts are already recorded.
						continue;
					}
					
					if (lastValue.get(entry.getKey()).contains("x_new_flag")) {
						tag = String.valueOf(days[i]) + "_new_flag";
						// x_new_flag uses the window [d, 2d-1], e.g. [7, 13]; x_1_new_flag below
						// uses day d alone.
						GetNewTag(tag, day_diff, days[i], 2 * days[i] - 1);
					}else if(lastValue.get(entry.getKey()).contains("x_1_new_flag")){
						tag = String.valueOf(days[i]) + "_1_new_flag";
						GetNewTag(tag, day_diff, days[i],days[i]);
					}
				}
			}
			return true;
		}
		
		public Map<String, Map<String,String>> terminatePartial(){
			// Null when nothing was counted, e.g. when no row matched a requested tag.
			return results.isEmpty() ? null : results;
		}
		
		//copy复杂结构
		public Map<String, String> mapCopy(Map<String,String> map){
			// A fresh map, so later merges add into the copy rather than into the partial's own
			// map.
			Map<String, String> newMap = new HashMap<String, String>();
			for(Entry<String, String> entry:map.entrySet())
				newMap.put(entry.getKey(), entry.getValue());
			return newMap;
		}
		
		public boolean merge(Map<String,Map<String,String>> partial){
			if (partial != null){
				for(Entry<String,Map<String, String>> entry:partial.entrySet()){
					String key = entry.getKey();
					Map<String,String> newVals = entry.getValue();
					Map<String, String> result = results.get(key);
					if(result == null){
						results.put(key, mapCopy(newVals));
					}else{
						for(Entry<String,String> vals:newVals.entrySet()){
							// Counts are added as doubles; a tag new to this key is still
							// reparsed, so "1" is stored as "1.0".
							if(result.get(vals.getKey()) == null)
								result.put(vals.getKey(), String.valueOf(Double.valueOf(vals.getValue())));
							else
								result.put(vals.getKey(), String.valueOf(Double.valueOf(vals.getValue()) + Double.valueOf(result.get(vals.getKey()))));
						}
					}
				}
				return true;
			}
			return true;
		}
		
		public Map<String, Map<String,String>> terminate() {
			if(!results.isEmpty()){
				int[] days = { 1, 3, 7, 30,  60, 90 }; //不支持外部设置
				String visit_tag = "";
				String revisit_tag = "";
				String new_tag = "";
				String res_tag = "";
				Double visit_val = 0.0;
				Double revisit_val = 0.0;
				Double new_val = 0.0;
				// Flags go into the same map as the raw counts, so the output holds both.
				for (Entry<String, Map<String, String>> entry : results.entrySet()) {
					Map<String, String> result = entry.getValue();
					for (int i = 0; i < days.length; i++) {
						// Each tag name prefers the plain form and falls back to the _1_ form when
						// the plain one is absent.
						visit_tag = result.get(String.valueOf(days[i]) + "_visit_flag") == null ? String.valueOf(days[i]) + "_1_visit_flag" : String.valueOf(days[i]) + "_visit_flag";
						revisit_tag = result.get(String.valueOf(days[i]) + "_revisit_flag") == null ? String.valueOf(days[i]) + "_1_revisit_flag" : String.valueOf(days[i]) + "_revisit_flag";
						new_tag = result.get(String.valueOf(days[i]) + "_new_flag") == null ? String.valueOf(days[i]) + "_1_new_flag" : String.valueOf(days[i]) + "_new_flag"; // -1: 无新标记
						visit_val = result.get(visit_tag) == null ? 0 : Double.valueOf(result.get(visit_tag));
						revisit_val = result.get(revisit_tag) == null ? 0 : Double.valueOf(result.get(revisit_tag));
						new_val = result.get(new_tag) == null ? -1.0 : Double.valueOf(result.get(new_tag));
						
						//顺便把newvisit和newrevisit也统计了
						res_tag = String.valueOf(days[i]) + "day_visit";
						if (visit_val > 0) {
							result.put(res_tag, "1");
						}else{
							result.put(res_tag, "0");
						}
						res_tag = String.valueOf(days[i]) + "day_revisit";
						if (visit_val > 0 && revisit_val > 0) {
							result.put(res_tag, "1");
						}else{
							result.put(res_tag, "0");
						}
						res_tag = String.valueOf(days[i]) + "day_newvisit";
						// Counts as new only when the count stayed 0, meaning every row had a day
						// gap inside the window. An absent tag (-1) or any count of 1 or more
						// gives "0".
						if (new_val > -0.1 && new_val < 0.1) {
							result.put(res_tag, "1");
						}else{
							result.put(res_tag, "0");
						}
						res_tag = String.valueOf(days[i]) + "day_newrevisit";
						if (revisit_val > 0 && new_val > -0.1 && new_val < 0.1) {
							result.put(res_tag, "1");
						}else{
							result.put(res_tag, "0");
						}
					}
				}
			}
			return results.isEmpty() ? null : results;
		}
		
	}
	
	/**
	 * Runs one row with two sub_ids. Under "1002;music||ios||", a one-day gap gives 1_visit_flag,
	 * 1_revisit_flag and a 1_new_flag of "0". Merging the evaluator's own partial back adds each
	 * count to itself before terminate.
	 */
	public static void main(String[] args) throws ParseException{
		//测试用例
		Map<String,String> col = new HashMap<String,String>();
		col.put("product", "music");
		col.put("device_type", "ios");
		
		Map<String,String> data = new HashMap<String,String>();
		data.put("past31days", "1101010101010101010101010101010");
		data.put("first_date", "20140818");
		data.put("run_date", "20140819");
		
		Map<String,String> extend = new HashMap<String,String>();
		extend.put("1001", "product");
		extend.put("1002", "product,device_type");
		
		Map<String,String> lastValue = new HashMap<String,String>();
		lastValue.put("1001", "x_1_visit_flag,x_revisit_flag,x_1_new_flag");
		lastValue.put("1002", "x_visit_flag,x_revisit_flag,x_new_flag");
		
		Evaluator evaluator=new Evaluator();
		evaluator.iterate(col, data, extend, lastValue);
		evaluator.merge(evaluator.terminatePartial());
		evaluator.terminate();
		
	}
}
