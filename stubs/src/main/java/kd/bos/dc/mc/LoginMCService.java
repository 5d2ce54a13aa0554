// Stand-in for the platform's LoginMCService (kd.bos.dc.mc): the management center's view of a data center; the stand-in has
// one embedded database, which every route key reaches, so an account has that one instance (route "fi").
package kd.bos.dc.mc;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.DBObject;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<DBObject> getDbInstanceList(String accountId) {
        return Collections.singletonList(new DBObject("fi", "stand-in database (H2)"));
    }
}
