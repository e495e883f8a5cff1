/*
 * Unit tests for SomNode distance and update, and for Som training and reset. The Som tests use a
 * 5x5 map of one weight, where flatten fixes the winning node so that moves can be predicted.
 */
package info.ellalio.SOMColorSorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SomTest
{
	@Test
	void nodeDistanceIsSquaredAndZeroForAnotherLength()
	{
		SomNode node = new SomNode(3);
		float[] weights = node.getWeights();
		weights[0] = 0.1f;
		weights[1] = 0.5f;
		weights[2] = 0.9f;

		// (0.1 - 0.4)² + (0.5 - 0)² + (0.9 - 0.7)² = 0.09 + 0.25 + 0.04.
		assertEquals(0.09f + 0.25f + 0.04f, node.calculateDistance(new float[] { 0.4f, 0.0f, 0.7f }), 1e-6f);
		assertEquals(0f, node.calculateDistance(new float[] { 5f, 5f }));
	}

	@Test
	void nodeUpdateMovesTowardInputByRateAndClamps()
	{
		SomNode node = new SomNode(3);
		float[] weights = node.getWeights();
		Arrays.fill(weights, 0.2f);

		node.update(new float[] { 0.6f, 0.9f, 0.0f }, 0.1f);
		// 0.2 + 0.1 * (0.6 - 0.2) = 0.24.
		assertEquals(0.24f, weights[0], 1e-6f);

		// A rate of 3 overshoots in both directions. Weight 1 goes from 0.27 to 2.16 and is
		// clamped to 1, and weight 2 goes from 0.18 to -0.36 and is clamped to 0.
		node.update(new float[] { 0.6f, 0.9f, 0.0f }, 3f);
		assertEquals(1f, weights[1]);
		assertEquals(0f, weights[2]);
	}

	@Test
	void trainMovesBestNodeByLearningRateAndLeavesNodesOutsideRadius()
	{
		Som som = flatSom();

		som.train(new float[][] { { 1f } });

		SomNode[][] nodes = som.getNodes();
		// 0.5 + 0.1 * (1 - 0.5) = 0.55, so the starting learning rate is 0.1.
		assertEquals(0.55f, nodes[1][1].getWeights()[0], 1e-6f);
		float neighbour = nodes[0][1].getWeights()[0];
		assertTrue(neighbour > 0f && neighbour < 0.1f, "a neighbour moves less than the best node: " + neighbour);
		assertEquals(0f, nodes[3][1].getWeights()[0]);
		assertEquals(0f, nodes[4][4].getWeights()[0]);
	}

	@Test
	void resetRandomisesWeightsAndRestoresLearningRate()
	{
		Som som = flatSom();
		// Repeated training moves the map away from its starting state. Flattening afterwards
		// means only a restored rate and radius can give the start values again.
		for (int i = 0; i < 1000; ++i)
		{
			som.train(new float[][] { { 1f } });
		}
		flatten(som);

		som.reset();
		assertNotEquals(0f, som.getNodes()[4][4].getWeights()[0]);
		assertNotEquals(0.5f, som.getNodes()[1][1].getWeights()[0]);

		flatten(som);
		som.train(new float[][] { { 1f } });
		assertEquals(0.55f, som.getNodes()[1][1].getWeights()[0], 1e-6f);
		assertTrue(som.getNodes()[0][0].getWeights()[0] > 0f, "the radius is back to its start");
	}

	/** A 5x5 map of one input, all 0 but node [1][1] at 0.5, so a sample of 1 picks that node. */
	private static Som flatSom()
	{
		Som som = new Som(5, 1);
		flatten(som);
		return som;
	}

	private static void flatten(Som som)
	{
		for (SomNode[] row : som.getNodes())
		{
			for (SomNode node : row)
			{
				node.getWeights()[0] = 0f;
			}
		}
		som.getNodes()[1][1].getWeights()[0] = 0.5f;
	}
}
