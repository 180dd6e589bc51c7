/*
 * Drives LeakAnalyzerService through its binder interface with inputs that cannot yield a leak.
 * Each call must write a result file holding one failed result and must delete the heap dump it
 * was given. analyze binds the service, calls it, and reads the result file back through LeakUtil.
 * It then removes that file and checks the expectations shared by all cases before returning the
 * single result for the test to inspect.
 */
package com.galravan.radar.memory.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.ILeakAnalyzeInterface;
import com.galravan.radar.core.util.RadarIOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeakAnalyzerServiceTest {

    private LeakAnalyzeResult analyze(List<String> keys, File dump) throws Exception {
        ILeakAnalyzeInterface service = ILeakAnalyzeInterface.Stub.asInterface(
                Robolectric.setupService(LeakAnalyzerService.class).onBind(null));
        File resultFile = new File(service.analyze(keys, dump.getPath()));
        LeakAnalyzeResult[] results = LeakUtil.getAnalyzeResult(resultFile.getPath()).getLeakAnalyzeResults();
        resultFile.delete();
        // The dump is gone after every call, so a case that needs a dump on disk must write it
        // again first.
        assertFalse(dump.exists());
        assertEquals(1, results.length);
        assertFalse(results[0].leakFound);
        return results[0];
    }

    @Test
    public void badInputGivesAnErrorResultFileAndTheDumpIsDeleted() throws Exception {
        TestHost.start(TestHost.config().build());
        File dump = new File(LeakUtil.getLeakAnalyzeDir(), "test.hprof");

        RadarIOUtils.writeStr(dump, "not a heap dump", false);
        // An empty key list is rejected with its own message while the dump still exists.
        assertTrue(analyze(Collections.<String>emptyList(), dump).failure.contains("keys isEmpty"));

        // The previous call deleted the dump, so this call gets a path to a missing file and fails
        // on the heap path.
        assertTrue(analyze(Arrays.asList("k"), dump).failure.contains("heapFilePath isEmpty"));

        // an unreadable dump fails inside the analyzer
        RadarIOUtils.writeStr(dump, "not a heap dump", false);
        // A file that exists but is not a heap dump only has to give some non-empty failure text.
        assertFalse(analyze(Arrays.asList("k"), dump).failure.isEmpty());
    }
}
