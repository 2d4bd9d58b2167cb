import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class VMwarePCoIPTest {

	/**
	 * stubs/counters.txt holds the General, Imaging and Network objects; Audio and USB add no line.
	 */
	@Test
	public void collectsEveryObjectThatTheHostHas() {
		ArrayList result = VMwarePCoIP.getInstance().getVMwarePCoIPData();

		// Lines follow the object order, and the Audio and USB objects contribute nothing.
		assertEquals(Arrays.asList(
				"PCoIP Session General Statistics##PCoIP Session=204800.0#409600.0",
				"PCoIP Session Imaging Statistics##PCoIP Session=1024.0#368640.0#200000.0#25.0",
				"PCoIP Session Network Statistics##PCoIP Session=38.0#150.25#0.0#2400.0#0.1"), result.get(0));
		// Index 1 holds the error lines, which must stay empty.
		assertEquals(new ArrayList(), result.get(1));
	}
}
