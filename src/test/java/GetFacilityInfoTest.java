/*
 * Runs GetFacilityInfo against the in-process server and checks the CSV it writes: a header, then
 * one quoted row of ID, code and name for each facility the configured user may modify. The second
 * test points -c at a missing file, then points -o into a missing folder, and expects a printed
 * FileNotFoundException rather than a thrown one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybozu.garoon3.coop.GetFacilityInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class GetFacilityInfoTest extends StandInTest {

    @Test
    void writesTheFacilitiesTheConfiguredUserMayModify() throws Exception {
        Path csv = dir.resolve("facilities.csv");
        GetFacilityInfo.main(new String[] {"-c", settings("facility.properties").toString(), "-o", csv.toString()});

        assertEquals(List.of("facilityID,facilityCode,facilityName",
                "\"1\",\"room-a\",\"会議室A\"",
                "\"3\",\"projector\",\"プロジェクター\""),
                Files.readAllLines(csv, StandardCharsets.UTF_8));
    }

    @Test
    void stopsWhenTheSettingsOrTheOutputFileCannotBeOpened() throws Exception {
        Path csv = dir.resolve("facilities.csv");
        String log = output(() -> GetFacilityInfo.main(new String[] {"-c", dir.resolve("none.properties").toString(), "-o", csv.toString()}));
        assertTrue(log.contains("java.io.FileNotFoundException"), log);
        // A settings file that cannot be opened must leave no output file behind.
        assertFalse(Files.exists(csv));

        Path noFolder = dir.resolve("none/facilities.csv");
        log = output(() -> GetFacilityInfo.main(new String[] {"-c", settings("facility.properties").toString(), "-o", noFolder.toString()}));
        assertTrue(log.contains("java.io.FileNotFoundException"), log);
    }
}
