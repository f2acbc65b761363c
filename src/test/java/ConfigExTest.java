/*
 * Checks four ConfigEx readers from different packages against one settings file, then checks that
 * a loaded ConfigEx carries the client's connection settings. Numbered entries are appended for
 * forms 1, 2 and 4 and for items 1, 2 and 4, so each reader must stop at the first missing number.
 * The client half sends one action with the shipped settings, then sends it again with one setting
 * changed to a wrong value and expects an AxisFault.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cybozu.garoon3.cabinet.CabinetGetFolderInfo;
import com.cybozu.garoon3.common.CBServiceClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.junit.jupiter.api.Test;

class ConfigExTest extends StandInTest {

    @Test
    void numberedSettingsStopAtTheFirstGapAndBaseSettingsReachTheClient() throws Exception {
        Path config = settings("facility.properties");
        StringBuilder forms = new StringBuilder();
        for (int form : new int[] {1, 2, 4}) {
            // For form 2 this adds form_2.form_id=2 and, for each prefix, form_2.folder_1=値1,
            // form_2.folder_2=値2 and form_2.folder_4=値4.
            forms.append("form_").append(form).append(".form_id=").append(form).append("\n");
            for (String prefix : new String[] {"folder_", "category_", "facility_"}) {
                for (int n : new int[] {1, 2, 4}) {
                    forms.append("form_").append(form).append('.').append(prefix).append(n).append("=値").append(n).append("\n");
                }
            }
        }
        Files.writeString(config, forms, StandardOpenOption.APPEND);
        String file = config.toString();

        List<Map<String, String>> cabinet = new com.cybozu.garoon3.coop.cabinet.util.ConfigEx(file).getAllCabinetConfig();
        List<Map<String, String>> bulletin = new com.cybozu.garoon3.coop.bulletin.util.ConfigEx(file).getAllBulletinConfig();
        List<Map<String, String>> facility = new com.cybozu.garoon3.coop.facility.util.ConfigEx(file).getAllCabinetConfig();
        List<Map<String, String>> schedule = new com.cybozu.garoon3.coop.schedule.util.ConfigEx(file).getAllCabinetConfig();
        for (List<Map<String, String>> read : List.of(cabinet, bulletin, facility, schedule)) {
            // Forms 1 and 2 are read and form 4 is not, because form 3 is missing.
            assertEquals(2, read.size());
            assertEquals("2", read.get(1).get("form_id"));
        }
        // The same gap applies within a form: items 1 and 2 are read, and item 4 is not.
        assertEquals("値2", cabinet.get(1).get("folder_2"));
        assertNull(cabinet.get(1).get("folder_4"));
        assertEquals("値2", bulletin.get(0).get("category_2"));
        assertNull(bulletin.get(0).get("category_4"));
        assertEquals("値2", facility.get(0).get("facility_2"));
        assertNull(facility.get(0).get("facility_4"));

        CBServiceClient client = new CBServiceClient();
        client.load(new com.cybozu.garoon3.coop.schedule.util.ConfigEx(file));
        client.sendReceive(new CabinetGetFolderInfo());
        // Loading into the same client replaces its settings, and the second call must now end in
        // a SOAP fault raised as AxisFault.
        client.load(new com.cybozu.garoon3.coop.schedule.util.ConfigEx(settings("facility.properties", "sato-pass", "wrong").toString()));
        assertThrows(AxisFault.class, () -> client.sendReceive(new CabinetGetFolderInfo()));
    }
}
