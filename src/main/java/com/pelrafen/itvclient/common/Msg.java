/*
 * Routed message with a source type, a source id, an action and string parameters. It can be read
 * and written in the binary object format and built from a pipe-separated text form. The binary
 * body is three length-prefixed strings, a parameter count, then key and value strings, all
 * through NativeUtils in the core's code page. toString prints the text form behind the object's
 * name.
 */
package com.pelrafen.itvclient.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Msg delimiter: [ (short)MFC_OBJ_DELIM][version][length(char)]["Msg"]
// params count: [length(short)][[length(char)]["param_key"][length(char)]["param_value"]...]
//      length(short) == -1 ? length = [length(int)] : length
public class Msg extends CObject {

    private Logger log = LoggerFactory.getLogger(Msg.class);

    private String sourceType;
    private String sourceId;
    private String action;
    /**
     * getParams returns this map itself, so changes made through it change the message.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public Msg() {}
    public Msg(String sourceType, String sourceId, String action) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.action = action;
    }
    public String getAction() {
        return action;
    }
    public String getSourceId() {
        return sourceId;
    }
    public String getSourceType() {
        return sourceType;
    }
    public void setParam(String key, String value) {
        params.put(key, value);
    }
    public boolean isParamExist(String key) {
        return params.containsKey(key);
    }
    public String getParam(String key) {
        return params.get(key);
    }
    /**
     * Returns 0 when the key is missing or its value is not an integer; an unparsable value is
     * also logged.
     */
    public int getParamInt(String key) {
        int result = 0;
        if (params.containsKey(key)) {
            try {
                result = Integer.parseInt(params.get(key));
            } catch (NumberFormatException nfe) {
                log.error("parse: " + params.get(key));
            }
        }
        return result;
    }
    @Override
    public String getName() {
        return "Msg";
    }
    @Override
    public short getVersion() {
        return 1;
    }
    @Override
    public void read(InputStream in, int version) throws IOException {
        sourceType = NativeUtils.readMFCString(in);
        sourceId = NativeUtils.readMFCString(in);
        action = NativeUtils.readMFCString(in);
        int count = NativeUtils.readMFCElementsCount(in);
        while (count > 0) {
            // Java evaluates arguments left to right, so the key is read before its value.
            params.put(NativeUtils.readMFCString(in), NativeUtils.readMFCString(in));
            count--;
        }
    }
    @Override
    public void write(OutputStream out) throws IOException {
        // super store: [(short)MFC_OBJ_DELIM][version][length(char)]["Msg"]
        super.write(out);
        NativeUtils.writeMFCString(out, sourceType);
        NativeUtils.writeMFCString(out, sourceId);
        NativeUtils.writeMFCString(out, action);
        // params count: [length count(short)][Pair([length(char)]["param_key"])[length(char)]["param_value"])]
        NativeUtils.writeMFCElementsCount(out, params.size());
        // Pairs go out in HashMap iteration order, which is unspecified.
        for (Map.Entry<String, String> p : params.entrySet()) {
            NativeUtils.writeMFCString(out, p.getKey());
            NativeUtils.writeMFCString(out, p.getValue());
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Msg(String str) {
        //format: sourceType|sourceId|action|param1<value>,param2<value>...
        //        Store|1|is_archive_ready|id<89>,error_id<-1>,error_msg<>
        if(str==null || str.isEmpty()){
            return;
        }
        // -1 keeps an empty action; a string without params has none after the action
        String[] t1 = str.split("\\|", -1);
        // The string needs at least two '|' separators, or the t1 indexing throws
        // ArrayIndexOutOfBoundsException.
        this.sourceType = t1[0];
        this.sourceId   = t1[1];
        this.action     = t1[2];

        String ssa = this.sourceType +"|"+ this.sourceId+"|"+ this.action +"|";
        // The remainder is taken by length rather than from t1[3], so a '|' inside a parameter
        // value survives.
        String paramsStr = StringUtils.substring(str, ssa.length());

        if(paramsStr == null || paramsStr.isEmpty() ){
            return;
        }
        // Traced: id<89>,error_id<-1>,error_msg<> splits into id<89, error_id<-1 and error_msg<>.
        // The first two have no '>' and keep everything after '<', giving 89 and -1; the last
        // gives an empty value.
        String[] t2 = paramsStr.split(">,");
        for(String pv: t2){
            this.params.put(
                    pv.substring(0, pv.indexOf('<')),
                    pv.lastIndexOf('>') >= 0
                            ? pv.substring(pv.indexOf('<')+1, pv.lastIndexOf('>'))
                            : pv.substring(pv.indexOf('<')+1)
            );
        }
    }


    /**
     * Output such as Msg : Store|1|x|id<89> carries the name prefix, which would end up in the
     * source type if fed back to the text constructor.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getName()).append(" : ")
                .append(sourceType).append('|')
                .append(sourceId).append('|')
                .append(action).append("|");
        for (Map.Entry<String,String> entry: params.entrySet()) {
            sb.append(entry.getKey()).append('<').append(entry.getValue()).append('>');
            sb.append(',');
        }
        if(!params.isEmpty()){
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

}
