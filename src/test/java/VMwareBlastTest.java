import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class VMwareBlastTest {

	/**
	 * stubs/counters.txt holds only the "VNC estimated" set for the VMware Blast object, and no
	 * instance of ten of the thirteen objects.
	 */
	@Test
	public void collectsEveryObjectThatTheHostHas() {
		ArrayList result = VMwareBlast.getInstance().getVMwareBlastData();

		// An object with no instance adds no line. Each line is object##instance=values, with the
		// values joined by #.
		assertEquals(Arrays.asList(
				"VMware Blast##Session 1=12000.0#30.0#45.0#850.5",
				"VMware Blast##Session 2=8000.0#24.0#60.0#420.0",
				"VMware Blast Session Counters##Session 1=102400.0#204800.0#2.0#45.0#0.5#9000.0",
				"VMware Blast Imaging Counters##Session 1=5120.0#307200.0#12.0#60.0#0.0#30.0",
				"VMware Blast Audio Counters##Session 1=640.0#12800.0"), result.get(0));
		assertEquals(new ArrayList(), result.get(1));
		// A second call returns the very same list object.
		assertSame(result, VMwareBlast.getInstance().getVMwareBlastData());
	}
}
