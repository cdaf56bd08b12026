/*
 * Turns a number into a dotted IPv4 string as a Hive function.
 */
package func;

import org.apache.hadoop.hive.ql.exec.UDF;

public class long2ip extends UDF {
    public String evaluate(long ip) {
        //2 的31次方减一 -2的31次方
        if (ip>Math.pow(2,31)-1 || ip<-Math.pow(2,31)){
            return Long.toString(ip);
        }else {
            int ip_num[] = new int[4];
            //0x000000ff
            ip_num[0] = (int)(ip >> 24& 0x000000ff);
            ip_num[1] =(int) (ip >> 16& 0x000000ff);
            ip_num[2] =(int) (ip >> 8& 0x000000ff);
            ip_num[3] =(int) (ip& 0x000000ff);
            return  ip_num[0]+"."+ip_num[1]+"."+ip_num[2]+"."+ip_num[3];
        }
    }
    public static void main(String[] args) {
        long2ip ut = new long2ip();
        ut.evaluate(2145933933L);

    }
}
