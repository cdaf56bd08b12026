/*
 * Checks that UserTrail.evaluate(user, page, isstart) returns a running trail of pages, each
 * followed by "||", for the latest user only. The trail lives in the instance between calls, so
 * each test's calls must run in the order written.
 */
package func;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserTrailTest {
    @Test
    public void buildsTheTrailOfTheLatestUserOnly() {
        UserTrail ut = new UserTrail();
        assertEquals("home||", ut.evaluate("u1", "home", "1"));
        assertEquals("home||song||", ut.evaluate("u1", "song", "0"));
        // Switching user restarts the trail even with isstart "0", and u1 coming back below does
        // not resume its old trail.
        assertEquals("home||", ut.evaluate("u2", "home", "0"));
        assertEquals("home||search||", ut.evaluate("u2", "search", "0"));
        assertEquals("song||", ut.evaluate("u1", "song", "0"));
    }

    @Test
    public void skipsOnlyARepeatOfTheLastPageAndRestartsOnIsstart() {
        UserTrail ut = new UserTrail();
        ut.evaluate("u1", "home", "1");
        ut.evaluate("u1", "song", "0");
        // Only a repeat of the last page is dropped; home showing up again later is appended.
        assertEquals("home||song||", ut.evaluate("u1", "song", "0"));
        assertEquals("home||song||home||", ut.evaluate("u1", "home", "0"));
        assertEquals("album||", ut.evaluate("u1", "album", "1"));
        // An empty page still takes a slot, leaving just the separator.
        assertEquals("||", ut.evaluate("u1", "", "1"));
        assertEquals("||home||", ut.evaluate("u1", "home", "0"));
    }

    @Test
    public void emptyOrNullUserGivesNull() {
        UserTrail ut = new UserTrail();
        // The result is the text "null", not a null reference.
        assertEquals("null", ut.evaluate("", "home", "1"));
        assertEquals("null", ut.evaluate(null, "home", "1"));
    }
}
