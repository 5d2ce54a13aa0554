package kd.fi.bcm.formplugin.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.license.api.LicenseCheckResult;

class BcmLicenceControlTest {

	@Test
	void licensedFormsAreRefusedOthersUnchecked() {
		Launcher.tasks();
		// the platform version is high enough that the licence is looked up
		assertEquals("6.0.2", BcmLicenceControl.getPlatFormVersion());
		LicenseCheckResult result = BcmLicenceControl.check("cm", "bcm_report_list");
		assertFalse(result.getHasLicense());
		// A null first argument still yields a refusal for a licensed form.
		assertFalse(BcmLicenceControl.check(null, "bcm_isrptschemelist").getHasLicense());
		// A form outside the licence check gets null, not a granted result.
		assertNull(BcmLicenceControl.check("cm", "bcm_dimensiondeltip"));
		assertFalse(BcmLicenceControl.lessThanV6());
		// a form under the licence check stays closed at open
		assertTrue(Launcher.open("bcm_report_list", null).shown().stream().anyMatch(s -> s.startsWith("cancel: ")));
	}
}
