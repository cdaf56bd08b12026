package udaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

/**
 * UDAF that totals pv_ct per dimension key. Rows are buffered whole and only summed in terminate.
 */
public class ReportIn extends UDAF {
    public static class Evaluator implements UDAFEvaluator {

        private ArrayList<HashMap<String,Map<String,String>>> list;

        public Evaluator() {
            init();
        }

        public void init() {
            list=new ArrayList<HashMap<String,Map<String,String>>>();
        }

        public boolean iterate(Map<String,String> col,Map<String,String> extend) {
            // col is copied so the buffered row does not share the caller's map. extend is stored
            // as passed.
            Map<String,String> colnew = new HashMap<String,String>();
            Iterator<String> it = col.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                colnew.put(key,col.get(key));
            }
            HashMap<String,Map<String,String>> hashMap=new HashMap<String,Map<String,String>>();
            hashMap.put("col",colnew);
            hashMap.put("extend",extend);
            list.add(hashMap);
            return true;
        }

        /**
         * The partial is the full buffered row list, so its size grows with the number of rows.
         */
        public ArrayList<HashMap<String,Map<String,String>>> terminatePartial() {
            return list;
        }

        public boolean merge(ArrayList<HashMap<String,Map<String,String>>> o) {
            if(o!=null&&o.size()>0){
                for (int i = 0;i<o.size();i++) {
                    Map<String,String> colnew = new HashMap<String,String>();
                    Iterator<String> it = o.get(i).get("col").keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        colnew.put(key,o.get(i).get("col").get(key));
                    }
                    HashMap<String,Map<String,String>> hashMap=new HashMap<String,Map<String,String>>();
                    hashMap.put("col",colnew);
                    hashMap.put("extend",o.get(i).get("extend"));
                    list.add(hashMap);
                }

            }
            return true;
        }

        /**
         * Maps each dimension key to summed pv_ct as integer text. For the sample rows,
         * "1001;媒体站||null||" sums 500 and 300 to "800", and "1001;音乐盒||null||" is "200".
         */
        public Hashtable<String,String> terminate() {
            Hashtable ht= null;
            Hashtable<String,String> ht_result = new Hashtable<String,String>();
            for (int i = 0;i<list.size();i++) {
                ht= ReportIn.getDimInfo((HashMap<String, HashMap<String, String>>) (HashMap) list.get(i));
                Set<String> keys = ht.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value= (String)ht.get(key);
                    if (!ht_result.containsKey(key))  {
                        ht_result.put(key,value);
                    }else {
                        // pv_ct must be integer text, or Integer.valueOf throws. A sum beyond the
                        // int range wraps around.
                        int sum = Integer.valueOf(ht_result.get(key)) + Integer.valueOf(value);
                        ht_result.put(key,String.valueOf(sum));
                    }
                }
            }
            return ht_result;

        }

    }
    public static Hashtable getDimInfo(HashMap<String,HashMap<String,String>> behv) {
        Hashtable<String,String> result = new Hashtable<String,String>();
        // A row without pv_ct contributes nothing to the result.
        if (behv.get("col").get("pv_ct") == null) return result;

        String[] arrayStr= new String[]{};
        Set<String> keys = behv.get("extend").keySet();

        StringBuffer sb = new StringBuffer();
        String newKey = "";

        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // The id prefix keeps keys from different ids distinct even when their field values
            // match.
            sb.append(key + ";");
            arrayStr = behv.get("extend").get(key).split(",");
            for(int i=0;i<arrayStr.length;i++){
                sb.append(behv.get("col").get(arrayStr[i]));
                sb.append("||");
            }
            newKey = sb.toString();
            if (!result.containsKey(newKey))  {
                result.put(newKey,behv.get("col").get("pv_ct"));
            }else {
                int sum = Integer.valueOf(result.get(newKey)) + Integer.valueOf(behv.get("col").get("pv_ct"));
                result.put(newKey,String.valueOf(sum));
            }
            // Without a fresh buffer, each id's key would be appended to the previous one.
            sb=new StringBuffer();
        }
        return result;
    }
    /**
     * Local check over three rows with two ids. page_voice is absent from every col, so it appears
     * as "null" in the keys.
     */
    public static void main(String[] args){
        Map col=new HashMap();
        Map extend = new HashMap();
        extend.put("1001","product,page_voice");
        extend.put("1004","product,page_voice,device_type,page_type");
        Map row = new HashMap();
        List list = new ArrayList();
        col.put("product","媒体站");
        col.put("page_type","首页");
        col.put("pv_ct","500");
        row.put("col",col);
        row.put("extend",extend);
        list.add(row);
        Map col1=new HashMap();
        row = new HashMap();
        col1.put("product","媒体站");
        col1.put("page_type","歌曲页");
        col1.put("pv_ct","300");
        row.put("col",col1);
        row.put("extend",extend);
        list.add(row);
        col=new HashMap();
        row = new HashMap();
        col.put("product","音乐盒");
        col.put("page_type","首页");
        col.put("pv_ct","200");
        row.put("col",col);
        row.put("extend",extend);
        list.add(row);
        Hashtable ht= null;
        Hashtable<String,String> ht_result = new Hashtable<String,String>();
        for (int i = 0;i<list.size();i++) {
            ht= ReportIn.getDimInfo((HashMap) list.get(i));
            Set<String> keys = ht.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value= (String)ht.get(key);
                if (!ht_result.containsKey(key))  {
                    ht_result.put(key,value);
                }else {
                    int sum = Integer.valueOf(ht_result.get(key)) + Integer.valueOf(value);
                    ht_result.put(key,String.valueOf(sum));
                }
            }
        }
        System.out.println(ht_result.toString());

    }
}
