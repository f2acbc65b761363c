/*
 * Runs GetFolderInfo against the in-process server and checks its CSV: a header, then one quoted
 * row per folder, nested ones included, in the order listed, written in the charset that -s names.
 * The second test expects MissingArgumentException when -o is absent or when -s gives utf-8, and
 * no output file either way.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cybozu.garoon3.coop.GetFolderInfo;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.cli.MissingArgumentException;
import org.junit.jupiter.api.Test;

class GetFolderInfoTest extends StandInTest {

    @Test
    void writesEveryFolderNestedOnesTooInTheCharsetAsked() throws Exception {
        Path csv = dir.resolve("folders.csv");
        GetFolderInfo.main(new String[] {"-c", settings("cabinet.properties").toString(), "-o", csv.toString(), "-s", "Shift-JIS"});

        // Read back as Shift-JIS, so a file written in any other charset would garble the Japanese
        // names and fail here.
        assertEquals(List.of("folderID,folderCode,folderName",
                "\"1\",\"all\",\"全社\"",
                "\"11\",\"accounting\",\"経理\"",
                "\"111\",\"invoices\",\"請求書\"",
                "\"12\",\"general\",\"総務\"",
                "\"2\",\"archive\",\"アーカイブ\""),
                Files.readAllLines(csv, Charset.forName("Shift-JIS")));
    }

    @Test
    void refusesNoOutputFileAndOtherCharsets() throws Exception {
        String config = settings("cabinet.properties").toString();
        String csv = dir.resolve("folders.csv").toString();

        assertThrows(MissingArgumentException.class, () -> GetFolderInfo.main(new String[] {"-c", config}));
        assertThrows(MissingArgumentException.class,
                () -> GetFolderInfo.main(new String[] {"-c", config, "-o", csv, "-s", "utf-8"}));
        assertFalse(Files.exists(dir.resolve("folders.csv")));
    }
}
