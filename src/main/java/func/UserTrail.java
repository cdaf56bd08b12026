/*
 * Builds a running trail of page types for one user id as a Hive function and returns it as a
 * "||"-joined string after each call. evaluate keeps only the current id's trail in one shared
 * map. A call for a different id, or one with isstart "1", drops that trail and starts over;
 * otherwise append adds the page unless it repeats the last one. Since state carries across rows,
 * calls must arrive in trail order with one user's rows together.
 */
package func;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.UDF;

public class UserTrail extends UDF {
    //只存储最新用户一次trail
    private Map<String,String> userOnePath = new HashMap<String,String>(1);
    public String evaluate(String baiduid,String page_type,String isstart) {

        // A null or empty id returns the text "null" and leaves the stored trail untouched.
        if (baiduid!=null && baiduid.compareTo("")!=0){
            if (userOnePath.get(baiduid)==null || "1".equals(isstart)){
                // Clearing before the put keeps at most one entry, so switching to another id
                // loses the previous id's trail.
                userOnePath.clear();
                userOnePath.put(baiduid,page_type+"||");
            }else{
                userOnePath.put(baiduid,
                                append(userOnePath.get(baiduid),page_type));
            }
            return userOnePath.get(baiduid);
        }else {
            return "null";
        }
    }
    public String append(String head,String tail){
        // split drops trailing empty strings, so the last element is the last page. Example: head
        // "A||B||" with tail "B" returns head unchanged, and with tail "C" gives "A||B||C||".
        String pages[] = head.split("\\|\\|");
        // The length check covers split returning an empty array when head holds only separators.
        if (pages.length>0 && pages[pages.length-1].compareTo(tail)==0){
            return head;
        }else{
            return head + tail + "||";
        }
    }
    public static void main(String[] args) {
        UserTrail ut = new UserTrail();
        System.out.println(ut.evaluate("123", "首页", "1"));
        System.out.println(ut.evaluate("123", "音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "1"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐", "0"));
        // This call for a new id wipes the trail of 123, so the next 123 call starts a fresh trail
        // even though isstart is 0.
        System.out.println(ut.evaluate("678", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "1"));
        System.out.println(ut.evaluate("123", "播放-kk", "1"));
        System.out.println(ut.evaluate("678", "播放-hh", "0"));
        System.out.println(ut.evaluate("123", "播放-jj", "1"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "1"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐", "0"));
        System.out.println(ut.evaluate("678", "播放-音乐人", "0"));
        System.out.println(ut.evaluate("173", "播放-音", "0"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "1"));
        System.out.println(ut.evaluate("173", "播放-kk", "1"));
        System.out.println(ut.evaluate("678", "播-hh", "0"));
        System.out.println(ut.evaluate("123", "播放-jj", "1"));
        System.out.println(ut.evaluate("123", "播放-音乐人", "1"));

    }
}
