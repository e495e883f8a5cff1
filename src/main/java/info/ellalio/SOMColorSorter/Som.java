/*
 * Implements a square self-organising map whose grid of nodes each hold inputSize weights; each
 * train call draws one random input row, finds the node with the smallest distance to it, and
 * pulls that node's circular neighbourhood toward it. Learning rate and neighbourhood radius start
 * at 0.1 and half the grid width, shrink a little after every step, and are restored by reset,
 * which re-randomises the same node objects in place.
 */
package info.ellalio.SOMColorSorter;

import java.awt.Point;

public class Som
{
	private SomNode[][] nodes;

	private float neighbourRadius;
	private float learningRate;
	private int inputSize;

	public Som(int nodeNum, int inputSize)
	{
		this.inputSize = inputSize;

		nodes = new SomNode[nodeNum][nodeNum];
		for (int i = 0; i < nodes.length; ++i)
		{
			for (int j = 0; j < nodes.length; ++j)
			{
				nodes[i][j] = new SomNode(inputSize);
			}
		}

		// Integer division happens before the float conversion, so nodeNum 5 gives a radius of
		// 2.0.
		neighbourRadius = nodeNum / 2;
		learningRate = 0.1f;
	}

	public void reset()
	{
		for (int i = 0; i < nodes.length; ++i)
		{
			for (int j = 0; j < nodes.length; ++j)
			{
				nodes[i][j].randomiseWeights();
			}
		}

		neighbourRadius = nodes.length / 2;
		learningRate = 0.1f;
	}

	public void train(float[][] inputDataArray)
	{
		// An empty input array throws here, because index 0 is still read.
		int index = (int) Math.floor(Math.random() * inputDataArray.length);
		float[] inputData = inputDataArray[index];

		Point best = getBestNode(inputData);
		updateNeighbourhood(inputData, best.x, best.y);
	}

	private Point getBestNode(float[] inputData)
	{
		float minDistance = nodes[0][0].calculateDistance(inputData);
		Point best = new Point(0, 0);

		for (int i = 0; i < nodes.length; ++i)
		{
			for (int j = 0; j < nodes[i].length; ++j)
			{
				float distance = nodes[i][j].calculateDistance(inputData);
				// Strict less-than keeps the first minimum in row-major order when distances tie.
				if (distance < minDistance)
				{
					minDistance = distance;
					best = new Point(i, j);
				}
			}
		}
		return best;
	}

	private void updateNeighbourhood(float[] inputData, int bestX, int bestY)
	{
		float radiusSquared = neighbourRadius * neighbourRadius;

		for (int i = Math.max(0, bestX - (int) neighbourRadius); i < Math.min(nodes.length, bestX + neighbourRadius); ++i)
		{
			for (int j = Math.max(0, bestY - (int) neighbourRadius); j < Math.min(nodes.length, bestY + neighbourRadius); ++j)
			{
				int xDist = bestX - i;
				int yDist = bestY - j;
				int distanceSquared = xDist * xDist + yDist * yDist;
				if (distanceSquared < radiusSquared)
				{
					// influence falls off exponentially with distance from the best node
					float dampening = (float) Math.exp(-(distanceSquared / radiusSquared) * 3);
					nodes[i][j].update(inputData, learningRate * dampening);
				}
			}
		}

		// decay learning rate and neighbourhood size after every step
		learningRate *= 0.9999f;
		// After 1000 steps the radius is about 0.61 of its start and the learning rate about 0.90.
		neighbourRadius *= 0.9995f;
	}

	public SomNode[][] getNodes()
	{
		return nodes;
	}
}
