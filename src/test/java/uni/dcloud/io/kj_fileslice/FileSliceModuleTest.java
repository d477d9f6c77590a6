/*
 * Checks FileSliceModule.start through its callback. The start helper builds the parameter map,
 * waits up to ten seconds on a one-slot queue for a single answer, and returns it as a JSONObject,
 * or null when nothing arrives in time. One test slices random files and joins the slices back to
 * compare bytes. The other checks the answers for a size given as text, a zero size, a null path
 * and a missing file.
 */
package uni.dcloud.io.kj_fileslice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileSliceModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void slicesJoinToTheFile() throws Exception {
        // Random is seeded with the length, so the data repeat on every run. At 1500 per slice,
        // 5000 bytes give 1500, 1500, 1500 and 500, which is 4 slices; 1000 bytes give one slice
        // of 1000.
        for (int length : new int[]{5000, 1000}) {
            byte[] original = new byte[length];
            new Random(length).nextBytes(original);
            File file = folder.newFile();
            Files.write(file.toPath(), original);

            JSONObject result = start(file.getPath(), 1500);
            assertEquals("", result.getString("error"));
            JSONArray slices = result.getJSONArray("slices");
            assertEquals(length > 1500 ? 4 : 1, slices.size());
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int i = 0; i < slices.size(); i++) {
                assertEquals(i, slices.getJSONObject(i).getIntValue("index"));
                String path = slices.getJSONObject(i).getString("filePath");
                assertTrue(path.endsWith(".part"));
                byte[] slice = Files.readAllBytes(new File(path).toPath());
                // For the last slice of 5000 bytes, i is 3, so min(1500, 5000 - 4500) is 500.
                assertEquals(Math.min(1500, length - i * 1500), slice.length);
                joined.write(slice);
            }
            // Joining the slices in index order must reproduce the original bytes exactly.
            assertArrayEquals(original, joined.toByteArray());
        }
    }

    @Test
    public void errors() throws Exception {
        // A size passed as the string "2048" gets this exact answer, and a zero size or a null
        // path must give an equal object.
        JSONObject badSize = start(folder.newFile().getPath(), "2048");
        assertEquals("{\"slices\":[],\"error\":\"参数错误\"}", badSize.toJSONString());
        assertEquals(badSize, start(folder.newFile().getPath(), 0));
        assertEquals(badSize, start(null, 2048));

        // A missing file yields no slices and a non-empty error whose text is not fixed.
        JSONObject missing = start(new File(folder.getRoot(), "none").getPath(), 2048);
        assertTrue(missing.getJSONArray("slices").isEmpty());
        assertFalse(missing.getString("error").isEmpty());
    }

    private JSONObject start(String pathFileName, Object sliceSize) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pathFileName", pathFileName);
        params.put("savePath", new File(folder.getRoot(), "slices").getPath());
        params.put("sliceSuffixName", "part");
        params.put("sliceSize", sliceSize);
        // With one slot, the queue holds the single expected answer until poll takes it.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        new FileSliceModule().start(params, answers::add);
        return (JSONObject) answers.poll(10, TimeUnit.SECONDS);
    }
}
