/*
 * Checks what HalloSP reads back from stored replies and what HalloUtil's conversions return,
 * without building a screen: the fallbacks when nothing is stored, counts and lookups over a
 * stored own-cards reply, and the results of bad input.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StoredStateRulesTest extends GatewayTestBase {

    @Test
    public void countsAndLookupsReadTheStoredReplies() throws Exception {
        // With nothing stored, the readers fall back to a count of "0", an empty card object and
        // an empty category list.
        assertEquals("0", HalloSP.getIdentificationMyCardsCount(app()));
        assertEquals("{}", HalloSP.getMyCardJson(app(), "1"));
        assertEquals("[]", HalloSP.getCategory(app()));
        JSONArray mine = new JSONArray().put(new JSONObject().put("cid", "1").put("type", "0"))
                .put(new JSONObject().put("cid", "2").put("type", "1")).put(new JSONObject().put("cid", "3").put("type", "2"));
        // Of three own cards with types 0, 1 and 2, getAllMyCardsExceptCompanyCount counts one,
        // and the first cid is 1.
        HalloSP.setAllMyCardsList(app(), new JSONObject().put("Syscode", "100").put("data", mine).toString());
        assertEquals(3, HalloSP.getAllMyCardsCount(app()));
        assertEquals(1, HalloSP.getAllMyCardsExceptCompanyCount(app()));
        assertEquals("1", HalloSP.getFirstMyCid(app()));
        assertEquals("2", new JSONObject(HalloSP.getMyCardJson(app(), "2")).getString("cid"));
        // A reply with Syscode 200 is not taken as an all-cards list, and user info that is not
        // JSON gives a card limit of 0.
        HalloSP.setAllCardsList(app(), new JSONObject().put("Syscode", "200").put("Sysmsg", "expired").toString());
        assertFalse(HalloSP.isAllCard(app()));
        HalloSP.setUserInfo(app(), "not json");
        assertEquals(0, HalloSP.getMyCardMax(app()));
    }

    @Test
    public void conversionsAndDigests() throws Exception {
        // Known MD5 and SHA-256 digests of "abc" in lowercase hex; non-numeric text reads as 0,
        // and a@b is rejected as an e-mail.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HalloUtil.stringToMD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HalloUtil.encryptSHA256("abc"));
        assertEquals(0, HalloUtil.string2int("x"));
        assertEquals(0.0, HalloUtil.getDoubleByJSonObject(new JSONObject().put("lon", "east"), "lon"), 0);
        assertEquals(0.0, HalloUtil.getDoubleByJSonObject(new JSONObject(), "lat"), 0);
        assertFalse(HalloUtil.isValidEmail("a@b"));
    }
}
