/*
 * Checks the cost-type calculation mutex of CalcMutexHelper. A first take returns null, and while
 * it is held any further take for that cost type returns a message naming the cost type, whatever
 * the operation. Releasing returns true and frees the cost type for the next operation. Store is
 * reset before each test, so only this test's lock and cost type 7 are present.
 */
package kd.macc.cad.algox.calc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

/**
 * The calculation mutex the jobs rest on.
 */
public class OrgAndMutexRulesTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        // The name 'Standard 7' of cost type 7 is the text the refusal message quotes.
        Store.runScript("insert into t_cad_costtype (fid, fnumber, fname) values (7, 'CT7', 'Standard 7');");
    }

    @Test
    void calcMutexRefusesASecondRunUntilReleased() {
        Set<Long> costTypes = new HashSet<>(Collections.singletonList(7L));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, costTypes));
        // The same operation again, and another calculation of the same cost type, are refused by name.
        assertEquals("“Standard 7”正在进行卷算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, costTypes));
        assertEquals("“Standard 7”正在进行卷算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, costTypes));
        // STDCALC must be released first; only then does the UPDATE take on the same cost type
        // succeed.
        assertEquals(true, CalcMutexHelper.releaseXMutex(CalcMutexHelper.STDCALC, costTypes));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, costTypes));
        // Gives back the UPDATE lock this test took, so that no lock is held afterwards.
        assertEquals(true, CalcMutexHelper.releaseXMutex(CalcMutexHelper.UPDATE, costTypes));
    }
}
