/*
 * Tests the JavaFX window that SomDisplayFx opens by clicking its buttons and setting its fields,
 * which are looked up by id. The toolkit starts once, each test gets a fresh window, and every UI
 * access goes through onFx, which runs the work on the FX thread and waits for it. The tests read
 * the canvas back as ARGB pixels. They judge the map by roughness or by comparing snapshots taken
 * some time apart.
 */
package info.ellalio.SOMColorSorter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the window that SomDisplayFx opens; needs a display (CI gives it Xvfb). */
class SomDisplayFxTest
{
	private static final int MAP = 400;
	private static final int MARGIN = 15;
	/**
	 * With the map 400 pixels wide and 15-pixel margins, the side is 400 + 2 * 15 = 430, the size
	 * of the area canvas() reads.
	 */
	private static final int SIDE = MAP + MARGIN * 2;

	private Stage stage;

	@BeforeAll
	static void startToolkit()
	{
		Platform.startup(() -> {});
		// Without this, closing a test's only window would shut the toolkit down, and the next
		// test could not open another.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void openWindow() throws Exception
	{
		stage = onFx(() -> {
			Stage window = new Stage();
			new SomDisplayFx().start(window);
			return window;
		});
	}

	@AfterEach
	void closeWindow() throws Exception
	{
		// Stop is fired before closing, so training left running by a test ends first.
		fire("#stopButton");
		onFx(() -> {
			stage.close();
			return null;
		});
	}

	@Test
	void opensShowingRandomisedMap() throws Exception
	{
		assertTrue(stage.isShowing());
		assertEquals("Som Color Sorter", stage.getTitle());
		// The threshold 60 sits below the random value of about 85 and well above the 20 that a
		// trained map reaches in the reset test.
		assertTrue(roughness(canvas()) > 60, "neighbouring nodes differ as random colours do");
	}

	@Test
	void trainRunsOnANumberAndIgnoresOtherText() throws Exception
	{
		int[] start = canvas();
		train("abc");
		// No training may start from non-numeric text, so after 300 ms the canvas must be
		// unchanged.
		Thread.sleep(300);
		assertArrayEquals(start, canvas());

		train("30");
		await(shot -> !Arrays.equals(start, shot));
	}

	@Test
	void stopHaltsTraining() throws Exception
	{
		int[] start = canvas();
		// Asking for 100000 epochs keeps training running long enough for stop to interrupt it.
		train("100000");
		await(shot -> !Arrays.equals(start, shot));

		fire("#stopButton");
		// The first pause lets a step already in progress finish drawing. After that, two
		// snapshots 300 ms apart must match.
		Thread.sleep(200);
		int[] stopped = canvas();
		Thread.sleep(300);
		assertArrayEquals(stopped, canvas());
	}

	@Test
	void resetStopsTrainingAndRandomisesTheMapAgain() throws Exception
	{
		int[] start = canvas();
		train("100000");
		// Waiting until the map is ordered means the reset shows as a jump back above 60.
		await(shot -> roughness(shot) < 20);

		fire("#resetButton");
		Thread.sleep(200);
		int[] reset = canvas();
		assertTrue(roughness(reset) > 60);
		assertFalse(Arrays.equals(start, reset));
		Thread.sleep(300);
		// The canvas still matches after 300 ms, which shows that reset also stopped training.
		assertArrayEquals(reset, canvas());
	}

	@Test
	void randomColorSetsThePicker() throws Exception
	{
		Color before = onFx(() -> picker().getValue());
		fire("#randomColorButton");
		assertNotEquals(before, onFx(() -> picker().getValue()));
	}

	@Test
	void findColorCentresTheMarkerOnTheNearestNode() throws Exception
	{
		int[] map = canvas();
		int wanted = map[at(123, 321)];
		onFx(() -> {
			picker().setValue(Color.rgb(wanted >> 16 & 0xff, wanted >> 8 & 0xff, wanted & 0xff));
			return null;
		});
		fire("#findColorButton");

		// The marker's ring is drawn in black, radius 15 around the node's pixel.
		int[] marked = canvas();
		int left = SIDE, right = -1, top = SIDE, bottom = -1;
		for (int y = 0; y < SIDE; ++y)
		{
			for (int x = 0; x < SIDE; ++x)
			{
				int pixel = marked[y * SIDE + x];
				// Only pixels that turned black count, so black nodes already on the map are not
				// taken for the ring.
				if (pixel == 0xff000000 && map[y * SIDE + x] != pixel)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// Example: a ring from x 123 to 153 gives (123 + 153 + 1) / 2 = 138, and subtracting the
		// margin gives node 123.
		int nodeX = (left + right + 1) / 2 - MARGIN;
		int nodeY = (top + bottom + 1) / 2 - MARGIN;
		int found = map[at(nodeX, nodeY)];
		// Shifts 0, 8 and 16 compare blue, green and red. A tolerance of 2 accepts another node
		// with nearly the same colour.
		for (int shift = 0; shift <= 16; shift += 8)
		{
			assertTrue(Math.abs((found >> shift & 0xff) - (wanted >> shift & 0xff)) <= 2,
					"node " + nodeX + "," + nodeY + " has another colour than the one picked");
		}
	}

	@Test
	void findColorDuringTrainingStopsItAndKeepsTheMarker() throws Exception
	{
		int[] start = canvas();
		train("100000");
		await(shot -> !Arrays.equals(start, shot));

		fire("#findColorButton");
		Thread.sleep(300);
		// More than 100 black pixels after 300 ms means that no further training step painted over
		// the marker.
		assertTrue(Arrays.stream(canvas()).filter(pixel -> pixel == 0xff000000).count() > 100,
				"the marker's black ring is still drawn");
	}

	private void train(String epochs) throws Exception
	{
		onFx(() -> {
			((TextField) stage.getScene().lookup("#epochField")).setText(epochs);
			return null;
		});
		fire("#trainButton");
	}

	private void fire(String id) throws Exception
	{
		onFx(() -> {
			((Button) stage.getScene().lookup(id)).fire();
			return null;
		});
	}

	private ColorPicker picker()
	{
		return (ColorPicker) stage.getScene().lookup("#colorPicker");
	}

	/** The canvas as ARGB pixels, SIDE by SIDE, the map drawn MARGIN in from each edge. */
	private int[] canvas() throws Exception
	{
		return onFx(() -> {
			WritableImage shot = ((Canvas) stage.getScene().lookup("#imageCanvas")).snapshot(null, null);
			int[] pixels = new int[SIDE * SIDE];
			// The read covers SIDE by SIDE pixels from the top-left corner, so the canvas must be
			// at least 430 pixels on each side.
			shot.getPixelReader().getPixels(0, 0, SIDE, SIDE, PixelFormat.getIntArgbInstance(), pixels, 0, SIDE);
			return pixels;
		});
	}

	private static int at(int nodeX, int nodeY)
	{
		// Example: at(0, 0) = 15 * 430 + 15 = 6465, which is the first map pixel.
		return (nodeY + MARGIN) * SIDE + nodeX + MARGIN;
	}

	/** Mean difference in red between horizontally neighbouring nodes: about 85 for random colours. */
	private static double roughness(int[] pixels)
	{
		long sum = 0;
		for (int y = 0; y < MAP; ++y)
		{
			for (int x = 0; x + 1 < MAP; ++x)
			{
				sum += Math.abs((pixels[at(x, y)] >> 16 & 0xff) - (pixels[at(x + 1, y)] >> 16 & 0xff));
			}
		}
		// The divisor is 400 * 399 = 159600 neighbour pairs.
		return (double) sum / (MAP * (MAP - 1));
	}

	private void await(Predicate<int[]> condition) throws Exception
	{
		// Polls every 50 ms, and fails with a message if the condition is not met within 20
		// seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.test(canvas()))
		{
			assertTrue(System.currentTimeMillis() < end, "the map never got there");
			Thread.sleep(50);
		}
	}

	private static <T> T onFx(Callable<T> action) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		// get waits up to 10 seconds. It throws a TimeoutException if the action is still pending,
		// or an ExecutionException wrapping whatever the action threw.
		return task.get(10, TimeUnit.SECONDS);
	}
}
