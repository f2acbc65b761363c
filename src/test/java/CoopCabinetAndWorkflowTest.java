/*
 * Runs the CoopCabinetAndWorkflow tool against the in-process server and checks which approved
 * workflow attachments land in which cabinet folders, with what title, version and description. It
 * also checks that start_date in the settings is moved forward, so a second run finds nothing.
 * Edited settings then check that the line after start_date survives, that bad settings stop the
 * run before anything is kept, and that a request with no folder is skipped alone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybozu.garoon3.coop.CoopCabinetAndWorkflow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CoopCabinetAndWorkflowTest extends StandInTest {

    /**
     * Returns everything the run printed, so errors the tool only logs can be asserted.
     */
    private String run(Path config) throws Exception {
        return output(() -> CoopCabinetAndWorkflow.main(new String[] {"-c", config.toString()}));
    }

    @Test
    void registersTheApprovedAndCompleteAttachmentsAndMovesStartDate() throws Exception {
        Path config = settings("cabinet.properties");
        // Cut to whole seconds because the rewritten start_date has nothing finer; otherwise a
        // value written in the same second would parse as earlier and fail the assertFalse below.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        String log = run(config);

        // The description's lines are joined with the platform line separator, so the expected
        // text is built with it too.
        String crlf = System.lineSeparator();
        assertArrayEquals(attachment("estimate.txt"), Files.readAllBytes(kept.resolve("cabinet/11/estimate.txt")));
        Properties estimate = info(kept.resolve("cabinet/11/estimate.txt.properties"));
        assertEquals("ノートPC購入", estimate.getProperty("title"));
        assertEquals("1.0", estimate.getProperty("version"));
        assertEquals("開発用PCの購入" + crlf + "申請番号：RINGI-0001" + crlf + "申請者：鈴木 花子" + crlf + "最終承認者：高橋 誠",
                estimate.getProperty("description"));
        assertArrayEquals(attachment("invoice.pdf"), Files.readAllBytes(kept.resolve("cabinet/111/invoice.pdf")));
        assertArrayEquals(attachment("trip.txt"), Files.readAllBytes(kept.resolve("cabinet/12/trip.txt")));
        assertEquals("顧客訪問" + crlf + "申請番号：TRIP-0001", info(kept.resolve("cabinet/12/trip.txt.properties")).getProperty("description"));
        // Three registrations, each kept as the file plus its .properties, make six files.
        try (var kept = Files.walk(this.kept)) {
            assertEquals(6, kept.filter(Files::isRegularFile).count());
        }
        assertEquals(3, log.lines().filter(line -> line.contains("[Success],Registed file ID:")).count());

        List<String> lines = Files.readAllLines(config, StandardCharsets.UTF_8);
        int at = lines.indexOf(lines.stream().filter(line -> line.startsWith("start_date=")).findFirst().get());
        Date moved = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(lines.get(at).substring("start_date=".length()));
        assertFalse(moved.before(before));
        assertEquals("###前回設定時間　2026/12/01 00:00:00", lines.get(at + 1));

        // the next run starts at the new start_date and finds nothing more
        deleteKept();
        run(config);
        assertFalse(Files.exists(kept));
    }

    @Test
    void keepsTheSettingThatFollowsStartDate() throws Exception {
        // Drops the start_date and marker lines and puts start_date directly above garoonURL=, so
        // the rewrite has a real setting below it to keep.
        Path config = settings("cabinet.properties", "start_date=.*\n###前回設定時間\n", "",
                "garoonURL=", "start_date=2026/12/01 00:00:00\ngaroonURL=");
        run(config);

        List<String> lines = Files.readAllLines(config, StandardCharsets.UTF_8);
        int at = lines.indexOf(lines.stream().filter(line -> line.startsWith("start_date=")).findFirst().get());
        assertEquals("###前回設定時間　2026/12/01 00:00:00", lines.get(at + 1));
        // garoonURL, with the port that settings() put in, must still follow the marker line.
        assertTrue(lines.get(at + 2).startsWith("garoonURL=http://localhost:"), lines.get(at + 2));
    }

    @Test
    void refusesBadSettingsAndSkipsARequestWithNoFolder() throws Exception {
        String log = run(settings("cabinet.properties", "form_1.title=.*\n", ""));
        assertTrue(log.contains("Value is not set correctly for form_1.title in properties file"), log);
        assertFalse(Files.exists(kept));

        log = run(settings("cabinet.properties", "start_date=.*", "start_date=2026-12-01"));
        assertTrue(log.contains("'start_data' not correct format in the properties file"), log);
        assertFalse(Files.exists(kept));

        // Without form_1.folder_2, one request has no folder. Only that request is skipped, so
        // folder 111 stays empty while 11 and 12 still get their files.
        log = run(settings("cabinet.properties", "form_1.folder_2=.*\n", ""));
        assertTrue(log.contains("[Error],Failed to find folderID of title 'サーバー保守'"), log);
        assertFalse(Files.exists(kept.resolve("cabinet/111")));
        assertTrue(Files.exists(kept.resolve("cabinet/11/estimate.txt")));
        assertTrue(Files.exists(kept.resolve("cabinet/12/trip.txt")));
    }

    private void deleteKept() throws Exception {
        try (var files = Files.walk(kept)) {
            // Deepest paths come first, so each folder is already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
