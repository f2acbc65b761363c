/*
 * Sends two BulletinCreateTopics actions to the server that StandInTest starts: one with a period
 * and a Base64 attachment, and one with neither. It then reads what the server kept on disk to
 * check that subject, body, period and file name arrived and that the attachment's bytes came
 * through unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cybozu.garoon3.bulletin.BulletinCreateTopics;
import com.cybozu.garoon3.common.CBServiceClient;
import com.cybozu.garoon3.coop.bulletin.util.ConfigEx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BulletinCreateTopicsTest extends StandInTest {

    @Test
    void postsATopicWithOneAttachedFileOrNone() throws Exception {
        CBServiceClient client = new CBServiceClient();
        client.load(new ConfigEx(settings("facility.properties").toString()));
        byte[] memo = "社内報 12月号".getBytes(StandardCharsets.UTF_8);

        // The memo bytes go out as Base64 text and the kept file is compared with the original
        // UTF-8 bytes, so any loss in encoding or decoding fails the test.
        client.sendReceive(new BulletinCreateTopics("5", "年末のお知らせ", "2026/12/18-2026/12/31", "本文です", "memo.txt",
                Base64.getEncoder().encodeToString(memo)));
        client.sendReceive(new BulletinCreateTopics("5", "添付なし", null, "本文のみ"));
        client.cleanupTransport();

        // The server numbers topics with a counter that starts anew for each test, so the first
        // send becomes topic1 and the second topic2.
        Properties withFile = info(kept.resolve("bulletin/5/topic1.properties"));
        assertEquals("年末のお知らせ", withFile.getProperty("subject"));
        assertEquals("本文です", withFile.getProperty("body"));
        assertEquals("2026/12/18-2026/12/31", withFile.getProperty("period"));
        assertEquals("memo.txt", withFile.getProperty("file"));
        assertArrayEquals(memo, Files.readAllBytes(kept.resolve("bulletin/5/memo.txt")));
        Properties withoutFile = info(kept.resolve("bulletin/5/topic2.properties"));
        assertEquals("添付なし", withoutFile.getProperty("subject"));
        assertNull(withoutFile.getProperty("file"));
        // A null period must leave the period out entirely; sending it as an empty value would
        // give an empty property, not null.
        assertNull(withoutFile.getProperty("period"));
    }
}
