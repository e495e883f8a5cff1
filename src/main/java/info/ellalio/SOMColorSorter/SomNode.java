/*
 * Holds one map node's weight vector, started with random values in [0,1). Distance is the squared
 * Euclidean distance, enough for ranking nodes; update moves each weight a learningRate fraction
 * toward the input and clamps it to [0,1], so weights stay valid colour channels.
 */
package info.ellalio.SOMColorSorter;

public class SomNode
{
	private float[] weights;

	public SomNode(int inputSize)
	{
		weights = new float[inputSize];
		randomiseWeights();
	}

	public void randomiseWeights()
	{
		for (int i = 0; i < weights.length; i++)
		{
			weights[i] = (float) Math.random();
		}
	}

	public float calculateDistance(float[] inputs)
	{
		if (inputs.length == weights.length)
		{
			float distance = 0;
			for (int i = 0; i < weights.length; i++)
			{
				float difference = inputs[i] - weights[i];
				distance += (difference * difference);
			}
			return distance;
		}
		else
		{
			return 0;
		}
	}

	public void update(float[] inputs, float learningRate)
	{
		for (int i = 0; i < weights.length; i++)
		{
			weights[i] += learningRate * (inputs[i] - weights[i]);
			if (weights[i] > 1)
				weights[i] = 1;
			if (weights[i] < 0)
				weights[i] = 0;
		}
	}

	public float[] getWeights()
	{
		// Returns the live array, so readers see each later update.
		return weights;
	}
}
