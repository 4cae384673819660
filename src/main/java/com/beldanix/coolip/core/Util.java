package com.beldanix.coolip.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class Util {
    /**
     * Accumulates bytes big-endian: {0x01,0x02} gives 0x0102 = 258. A len of 0 returns 0. More
     * than 8 bytes shifts the earliest ones out of the long.
     */
    public static final long to_number(byte[] b, int start, int len) {
        long total = 0;
        if (len==1) {
            total=(b[start]&0xff);
        } else {
            int i = start;
            int end = start + len;
            while (i < end) {
                total = (total << 8) + (0xff & b[i]);
                i++;
            }
        }
        return total;
    }

    public static final long to_long(byte[] b, int start, int len) {
        // The copied range must hold at least 8 bytes, or getLong throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(b, start, start + len));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getLong();
    }

    public static final int to_int(byte[] b, int start, int len) {
        // Needs at least 4 bytes; only the first 4 of a longer range are read.
        ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(b, start, start + len));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    public static final String to_string(byte[] b, int start, int len, String charset) {
        String str= new String(b, start, len, Charset.forName(charset));
        // trim strips leading and trailing characters up to U+0020, so NUL padding in fixed-width
        // fields is removed.
        return str.trim();
    }

    public static final String long2ip(long ipLong) {
        StringBuilder ip = new StringBuilder();
        ip.append((ipLong) >> 24 & 0xff).append('.');
        ip.append((ipLong) >> 16 & 0xff).append('.');
        ip.append((ipLong) >> 8 & 0xff).append('.');
        ip.append(ipLong & 0xff);
        return new String(ip);
    }

    public static final long ip2long(String ip) {
        // The first octet is the lowest byte: written little-endian to the manager (requestUseIp,
        // LoginInfo), the address goes out in network order, as long2ip's values come in.
        // An empty string maps to 0 instead of failing in parsing.
        if(ip.isEmpty()){return 0;}
        // The string needs at least four dot-separated numeric parts, or indexing or parsing
        // throws.
        String[] parts = ip.split("\\.");
        long result = 0;
        for (int i = 3; i >= 0; i--) {
            long part = Long.parseLong(parts[i]);
            result |= part << (i * 8);
        }
        return result;
    }

    // 转义单引号字符串中的特殊字符
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /*
    生成一段 javascript: URL，在页面中创建一个指向 url 的 form，
    填入 postData 后以 post 方式提交。
     */
    public static final String makePostUrl(String url,HashMap postData){
        String js="javascript:var to = '"+escapeJs(url)+"';var p = {";
        int i=0;
        // Keys go into the script unescaped as property names, and HashMap iteration order decides
        // field order. Each value must be a String, or the cast throws.
        for(String key: (Set<String>) postData.keySet()){
            String value=(String) postData.get(key);

            if(i>0)
                js+=", ";
            js+=key+": '"+escapeJs(value)+"'";
            i++;
        }
        js+="};";
        js+="var myForm = document.createElement('form');" +
                "myForm.method='post' ;" +
                "myForm.action = to;" +
                "for (var k in p) {" +
                "var myInput = document.createElement('input') ;" +
                "myInput.setAttribute('type', 'text');" +
                "myInput.setAttribute('name', k) ;" +
                "myInput.setAttribute('value', p[k]);" +
                "myForm.appendChild(myInput) ;" +
                "}" +
                "document.body.appendChild(myForm) ;" +
                "myForm.submit() ;" +
                "document.body.removeChild(myForm) ;";

        return js;
    }

}
