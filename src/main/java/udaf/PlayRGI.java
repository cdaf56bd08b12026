/*
 * Sums numeric metrics for each dimension combination as a Hive aggregate. Each row supplies
 * column values, metric values, and a map from dimension-set id to a comma list of column names.
 * Each id turns the row into a group key: the id, a semicolon, then each named column's value
 * followed by "||". The row's metrics are added under that key. The Evaluator holds the running
 * sums across iterate, merge and terminate calls. getDimInfo builds the same keys for a single row
 * outside Hive, and main sums sample rows both ways by hand.
 */
package udaf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

public class PlayRGI extends UDAF {
    /**
     * Hive calls iterate for each row and merge with partials from other evaluators. Both paths
     * end in merge, so results is the one store of totals, keyed by group key and then metric
     * name, with each sum held as a string.
     */
    public static class Evaluator implements UDAFEvaluator {

        private Map<String, Map<String, String>> results;
        /**
         * Maps each dimension-set id to its column list. It is filled once from the first row's
         * extend map and init does not clear it, so later rows' extend maps are never read.
         */
        private Map<String, List<String>> keys;
        /**
         * Reused buffer for building group keys, emptied before each key.
         */
        private StringBuffer sb;

        public Evaluator() {
            init();
        }

        /**
         * Starts an empty total map; keys keeps whatever it already holds.
         */
        public void init() {
            results = new HashMap<String, Map<String, String>>();
            sb = new StringBuffer();
        }

        /**
         * Builds a one-row partial and folds it in through merge, so a row adds to the totals
         * exactly as a partial from another evaluator would. Example: extend {1001:product,
         * 1002:product,product_type} with col {product:nativeapp, product_type:apk} gives keys
         * "1001;nativeapp||" and "1002;nativeapp||apk||", each mapped to the row's data.
         */
        public boolean iterate(Map<String, String> col, Map<String, String> data, Map<String, String> extend) {
            if (keys == null) {
                keys = new HashMap<String, List<String>>();
                for (Map.Entry<String, String> entry : extend.entrySet()) {
                    keys.put(entry.getKey(), Arrays.asList(entry.getValue().split(",")));
                }
            }
            Map<String, Map<String, String>> row = new HashMap<String, Map<String, String>>();
            for (Map.Entry<String, List<String>> key : keys.entrySet()) {
                sb.setLength(0);
                sb.append(key.getKey()).append(";");
                for (String field : key.getValue()) {
                    // A field missing from col is appended as the text "null", so such rows still
                    // get a key and group together.
                    sb.append(col.get(field)).append("||");
                }
                row.put(sb.toString(), data);
            }
            return merge(row);
        }

        public Map<String, Map<String, String>> terminatePartial() {
            // Returns null rather than an empty map when nothing was aggregated; terminate does
            // the same.
            return results.isEmpty() ? null : results;
        }

        /**
         * A null partial is ignored. Each metric value is parsed with Double.valueOf, so a
         * non-numeric string throws NumberFormatException, while a null value is skipped.
         */
        public boolean merge(Map<String, Map<String, String>> partial) {
            if (partial != null) {
                for (Map.Entry<String, Map<String, String>> entry : partial.entrySet()) {
                    Map<String, String> result = results.get(entry.getKey());
                    if (result == null) {
                        result = new HashMap<String, String>();
                        results.put(entry.getKey(), result);
                    }
                    for (Map.Entry<String, String> data : entry.getValue().entrySet()) {
                        if (data.getValue() == null) continue;
                        Double dataVal = Double.valueOf(data.getValue());
                        if (result.get(data.getKey()) != null) {
                            dataVal += Double.valueOf(result.get(data.getKey()));
                        }
                        // Every stored value goes through String.valueOf on a Double, so a first
                        // value "0" is stored as "0.0", and "1" added to "1" becomes "2.0".
                        result.put(data.getKey(), String.valueOf(dataVal));
                    }
                }
            }
            return true;
        }

        public Map<String, Map<String, String>> terminate() {
            return results.isEmpty() ? null : results;
        }
    }

    /**
     * Builds one row's group keys without summing. For each extend id it joins the listed col
     * values the same way iterate does and maps the key to the row's data map. If building a key
     * fails, for example when an id has a null value or "col" is absent, the error is printed and
     * that id is skipped. When two ids give the same key, only the first is kept. A missing
     * "extend" entry makes mapping null, and keySet then throws outside the try.
     */
    public static HashMap<String,Map<String,String>> getDimInfo(HashMap<String,HashMap<String,String>> behv) {
        System.out.println("getDimInfo  behv"+behv);
        HashMap<String,Map<String,String>> result = new HashMap<String,Map<String,String>>();
        Map<String,String> mapping = behv.get("extend");
        String[] arrayStr= new String[]{};
        Set<String> keys = mapping.keySet();
        StringBuffer sb = new StringBuffer();
        String newKey = "";
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            try{
                arrayStr = mapping.get(key).split(",");
                sb.append(key + ";");
            for (int i = 0; i < arrayStr.length; i++) {
                sb.append(behv.get("col").get(arrayStr[i]));
                sb.append("||");
            }
            newKey = sb.toString();
            }catch (Exception e){
                System.out.println("Exception"+e);
                System.out.println("value"+behv);
                // The buffer is reset so the next id's key does not start with this id's partial
                // text.
                sb=new StringBuffer();
                continue;
            }
            if (!result.containsKey(newKey)) {
                result.put(newKey, behv.get("data"));
            }
            sb=new StringBuffer();
        }
        return result;
    }
        /**
         * Builds seven sample rows that share one extend map; the last row reuses the first row's
         * col and data maps. It then sums them twice and prints both results: first with inline
         * code that mirrors iterate and merge, then through getDimInfo. With req_ct values
         * 0,1,0,0,1,1,0, both passes should end with req_ct 3.0 and 60_play 0.0 under each of the
         * two group keys.
         */
        public static void main(String[] args) {
            ArrayList<HashMap<String,Map<String,String>>> list=new ArrayList<HashMap<String,Map<String,String>>>();
            Map<String, String> colnew = new HashMap<String, String>();
            Map<String, String> datanew = new HashMap<String, String>();
            Map<String, String> extendnew = new HashMap<String, String>();
            extendnew.put("1001","product");
            extendnew.put("1002","product,product_type");
            HashMap<String,Map<String,String>> hashMap=new HashMap<String,Map<String,String>>();
            colnew.put("product","nativeapp");
            colnew.put("product_type","apk");
            datanew.put("req_ct","0");
            datanew.put("60_play","0");
            hashMap.put("col",colnew);
            hashMap.put("data",datanew);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            Map<String, String> colnew1 = new HashMap<String, String>();
            Map<String, String> datanew1 = new HashMap<String, String>();
            colnew1.put("product","nativeapp");
            colnew1.put("product_type","apk");
            datanew1.put("req_ct","1");
            datanew1.put("60_play","0");
            hashMap.put("col",colnew1);
            hashMap.put("data",datanew1);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            Map<String, String> colnew2 = new HashMap<String, String>();
            Map<String, String> datanew2 = new HashMap<String, String>();
            colnew2.put("product","nativeapp");
            colnew2.put("product_type","apk");
            datanew2.put("req_ct","0");
            datanew2.put("60_play","0");
            hashMap.put("col",colnew2);
            hashMap.put("data",datanew2);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            Map<String, String> colnew3 = new HashMap<String, String>();
            Map<String, String> datanew3 = new HashMap<String, String>();
            colnew3.put("product","nativeapp");
            colnew3.put("product_type","apk");
            datanew3.put("req_ct","0");
            datanew3.put("60_play","0");
            hashMap.put("col",colnew3);
            hashMap.put("data",datanew3);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            Map<String, String> colnew4 = new HashMap<String, String>();
            Map<String, String> datanew4 = new HashMap<String, String>();
            colnew4.put("product","nativeapp");
            colnew4.put("product_type","apk");
            datanew4.put("req_ct","1");
            datanew4.put("60_play","0");
            hashMap.put("col",colnew4);
            hashMap.put("data",datanew4);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            Map<String, String> colnew5 = new HashMap<String, String>();
            Map<String, String> datanew5 = new HashMap<String, String>();
            colnew5.put("product","nativeapp");
            colnew5.put("product_type","apk");
            datanew5.put("req_ct","1");
            datanew5.put("60_play","0");
            hashMap.put("col",colnew5);
            hashMap.put("data",datanew5);
            hashMap.put("extend",extendnew);
            list.add(hashMap);
            hashMap=new HashMap<String,Map<String,String>>();
            hashMap.put("col",colnew);
            hashMap.put("data",datanew);
            hashMap.put("extend",extendnew);
            list.add(hashMap);

            Map<String, Map<String, String>> results=new HashMap<String, Map<String, String>>();
            Map<String, String> result;
            Double dataVal;
            StringBuffer sb=new StringBuffer();
            Map<String, List<String>> keys=new HashMap<String, List<String>>();

            // As in the Evaluator, dimension sets come only from the first row's extend map.
            for (Map.Entry<String, String> entry : list.get(0).get("extend").entrySet()) {
                keys.put(entry.getKey(), Arrays.asList(entry.getValue().split(",")));
            }

            for (int i = 0;i<list.size();i++) {
                for (Map.Entry<String, String> data : list.get(i).get("data").entrySet()) {
                    // data
                    String dataKey = data.getKey();
                    // The value is parsed once, before the key loop, so the same amount is added
                    // under every group key of the row.
                    dataVal = Double.valueOf(data.getValue());
                    // key
                    for (Map.Entry<String, List<String>> key : keys.entrySet()) {
                        // start to new StringBuffer
                        sb.setLength(0);
                        sb.append(key.getKey()).append(";");

                        List<String> fields = key.getValue();

                        for (String field : fields) {
                            sb.append(list.get(i).get("col").get(field)).append("||");
                        }
                        System.out.println(sb.toString());

                        result = results.get(sb.toString());

                        // A new group, or a new metric within a group, stores the value directly;
                        // otherwise it is added to the stored sum, as merge does.
                        if (result == null) {
                            result = new HashMap<String, String>();
                            result.put(dataKey, String.valueOf(dataVal));
                            results.put(sb.toString(), result);
                        } else {
                            if (result.get(dataKey) == null) {
                                result.put(dataKey, String.valueOf(dataVal));
                            } else {
                                result.put(dataKey, String.valueOf(Double.valueOf(result.get(dataKey)) + dataVal));
                            }
                        }
                    }
                }
                System.out.println(results);
        }
        HashMap<String , Map<String,String>> ht= null;
        HashMap<String , Map<String,String>> ht_result=new HashMap<String , Map<String,String>>();
            Map<String,String> valuenew;
        for (int i = 0;i<list.size();i++) {
            // The cast through raw HashMap lets the row pass as the parameter type getDimInfo
            // declares; no conversion happens, and the inner maps are used as they are.
            ht=PlayRGI.getDimInfo((HashMap<String,HashMap<String,String>>) (HashMap) list.get(i));
            Set<String> keys_n = ht.keySet();
            Iterator<String> it_n = keys_n.iterator();
            while (it_n.hasNext()) {
                String key = it_n.next();
                Map<String,String> value_m = ht.get(key);
                // The copy means summing into ht_result never writes into a row's own data map,
                // which the first and last rows share.
                valuenew=new HashMap<String, String>();
                Iterator<String> it_nn = value_m.keySet().iterator();
                while (it_nn.hasNext()) {
                    String keynew = it_nn.next();
                    valuenew.put(keynew, value_m.get(keynew));
                }
                if (!ht_result.containsKey(key))  {
                    ht_result.put(key,valuenew);
                }else {
                    // Only metrics already stored under the key are summed, and each one must also
                    // be present in the new row, since Double.valueOf on a missing value throws.
                    Set<String> key2 = ht_result.get(key).keySet();
                    Iterator<String> it2 = key2.iterator();
                    while (it2.hasNext()) {
                        String k2 = it2.next();
                        double last = Double.valueOf(ht_result.get(key).get(k2));
                        double now = Double.valueOf(valuenew.get(k2));
                        double sum = last + now;
                        ht_result.get(key).put(k2,String.valueOf(sum));
                    }
                }
            }
        }
        System.out.println("tester");
            System.out.println("ht_result "+ht_result);
    }
}
