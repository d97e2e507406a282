package com.pelrafen.db;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlCs {
    
    // =========================================================================
    //  Class members
    // =========================================================================
    private static Logger log = LoggerFactory.getLogger(MsSqlCs.class);
    

    // =========================================================================
    //  Instance members
    // =========================================================================
    
    private String login = "";
    private String password = "";
    
    /**
     * Kept when Data Source is missing, empty, ".", "(local)" or "(localdb)".
     */
    private String host = "127.0.0.1";
    /**
     * Replaced only when Data Source carries a ",port" suffix.
     */
    private int port = 1433;
    private String instance = "";
    private boolean useSso = false;
    
    // =========================================================================
    //  Constructor(s)
    // =========================================================================
    protected MsSqlCs() {
    }
    
    
    // =========================================================================
    //  Methods
    // =========================================================================
    public static MsSqlCs parse(String cs) {
        log.debug("Parse connection string");
        MsSqlCs res = new MsSqlCs();
        // Null or empty input returns the defaults rather than failing.
        if (cs == null || StringUtils.isEmpty(cs)) {
            return res;
        }        
        // Empty tokens are kept, e.g. "a;;b" gives "a", "", "b"; the empty one yields a single
        // element below and is skipped.
        String[] kvs = StringUtils.splitPreserveAllTokens(cs, ';');

        for (String s : kvs) {
            // Only the first '=' separates, so a password may hold '='
            String[] kv = s.split("=", 2);
            // skip empty tokens (e.g. trailing ';') and keys without a value
            if (kv.length < 2) {
                continue;
            }
            // Keys match exactly and case-sensitively, so "user id" falls through to the ignored
            // branch.
            if ("User ID".equals(kv[0])) {
                res.login = kv[1];
            }
            else if ("Password".equals(kv[0])) {
                res.password = kv[1];
            }
            else if ("Data Source".equals(kv[0])) {
                String srv = kv[1];
                if (!srv.isEmpty() && !".".equals(srv) && !"(local)".equals(srv)) {
                    // The port is split off before the instance: "db1\\SQLEXPRESS,1500" gives port
                    // 1500 and leaves "db1\\SQLEXPRESS". A non-numeric port throws
                    // NumberFormatException.
                    if (srv.contains(",")) {
                        // tcp socket
                        String[] sp = srv.split(",");
                        srv = sp[0];
                        res.port = Integer.parseInt(sp[1]);
                    }
                    if (srv.contains("\\")) {
                        // Example: "(localdb)\\MSSQLLocalDB" keeps the default host and sets
                        // instance to MSSQLLocalDB. Empty tokens are dropped, so "db1\\" leaves
                        // one element and si[1] throws.
                        String[] si = StringUtils.split(srv, "\\");
                        if (!".".equals(si[0]) && !"(local)".equals(si[0]) && !"(localdb)".equals(si[0])) {
                            res.host = si[0];
                        }
                        res.instance = si[1];
                    }
                    else if (!".".equals(srv) && !"(local)".equals(srv) && !"(localdb)".equals(srv)) {
                        // a server name without an instance; a local alias keeps the default host
                        res.host = srv;
                    }
                }
            }
            else if ("Integrated Security".equals(kv[0])) {
                // true, yes and sspi turn SSO on; false and no leave SQL logins in use
                res.useSso = StringUtils.equalsAnyIgnoreCase(kv[1].trim(), "true", "yes", "sspi");
            }
            else {
                if (log.isDebugEnabled()) {
                   log.debug("ignore: " + kv[0] + "=" + kv[1]); 
                }
            }
            
            // Checked after every token, so SSO clears credentials whatever the order: with
            // "Integrated Security=true;User ID=a", the login set later is cleared again at the
            // end of its own iteration.
            if (res.useSso) {
                res.login = "";
                res.password = "";
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug(res.toString());
        }
        return res;        
    }    
    
    
    @Override
    public String toString() {
        return new StringBuilder()
            .append("MsSqlCs").append(" {")
            .append(" login : ").append(this.login)
            .append(", ")
            .append(" password : ").append(StringUtils.isEmpty(this.password) ? "" : "******")
            .append(", ")
            .append(" host : ").append(this.host)
            .append(", ")
            .append(" port : ").append(this.port)
            .append(", ")
            .append(" instance : ").append(this.instance)
            .append(", ")
            .append(" useSso : ").append(this.useSso)
            .append(" ")
            .append('}')
            .toString();      
      
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getInstance() {
        return instance;
    }

    public boolean isUseSso() {
        return useSso;
    }
}
