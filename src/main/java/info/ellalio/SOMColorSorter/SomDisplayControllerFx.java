/*
 * Drives the JavaFX view of a 400 by 400 map trained on 40 random RGB colours, where each node's
 * three weights become one pixel's red, green and blue. Training runs on a daemon background
 * thread, one map step per epoch, and each step rewrites the image and queues a canvas repaint on
 * the FX thread. The synchronized trainSom and updateImage share this object's lock, which
 * findColor also takes before queuing its marker. Reset, train and findColor each call
 * stopTraining first.
 */
package info.ellalio.SOMColorSorter;

import java.awt.Point;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

public class SomDisplayControllerFx implements Initializable
{
	private float[][] inputDataArray;

	private int somSize;
	private Som som;
	/**
	 * This is the same array object Som keeps, so reset's in-place re-randomising shows up here
	 * without fetching it again.
	 */
	private SomNode[][] nodes;

	@FXML private AnchorPane imagePane;
	@FXML private Button resetButton;
	@FXML private Button trainButton;
	@FXML private Button stopButton;
	@FXML private Button findColorButton;
	@FXML private Button randomColorButton;
	@FXML private TextField epochField;
	@FXML private Canvas imageCanvas;
	@FXML private ColorPicker colorPicker;

	private GraphicsContext context;
	private WritableImage image;
	private PixelWriter pixels;
	/**
	 * Marker radius in pixels; the canvas is padded by this on every side, so a circle at an edge
	 * node stays visible.
	 */
	private int radius = 15;

	private Task<Void> trainer;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		inputDataArray = new float[40][3];
		for (int i = 0; i < inputDataArray.length; i++)
		{
			for (int j = 0; j < inputDataArray[i].length; j++)
			{
				inputDataArray[i][j] = (float) Math.random();
			}
		}
		somSize = 400;

		som = new Som(somSize, inputDataArray[0].length);
		nodes = som.getNodes();

		imageCanvas.setHeight(somSize + radius * 2);
		imageCanvas.setWidth(somSize + radius * 2);

		context = imageCanvas.getGraphicsContext2D();
		image = new WritableImage(somSize, somSize);
		pixels = image.getPixelWriter();

		resetButton.setOnAction((ActionEvent event) -> reset());
		trainButton.setOnAction((ActionEvent event) -> train());
		stopButton.setOnAction((ActionEvent event) -> stopTraining());
		findColorButton.setOnAction((ActionEvent event) -> findColor());
		randomColorButton.setOnAction((ActionEvent event) -> randomColor());

		reset();
	}

	public void train()
	{
		String epochString = epochField.getCharacters().toString();

		try
		{
			// Stopping before parsing means even an unparsable entry halts current training;
			// cancellation only takes effect at the next isCancelled check, so a step already in
			// progress still finishes.
			stopTraining();
			final int epochs = Integer.parseInt(epochString);

			trainer = new Task<Void>()
			{
				@Override
				public Void call()
				{
					for (int i = 0; i < epochs; ++i)
					{
						if (isCancelled())
						{
							return null;
						}
						trainSom(1);
					}
					return null;
				}
			};

			Thread thread = new Thread(trainer);
			thread.setDaemon(true);
			thread.start();
		}
		catch (NumberFormatException e)
		{
			System.out.println(e);
		}
	}

	public void reset()
	{
		stopTraining();
		som.reset();
		updateImage();
	}

	public void stopTraining()
	{
		if (trainer != null && trainer.isRunning())
		{
			trainer.cancel();
		}
	}

	public void findColor()
	{
		stopTraining();

		// A node is recorded only if its summed channel difference is below 3; if none is, the
		// marker goes at (0,0).
		final float maxDistance = 3.0f;
		float distance = maxDistance;
		Point closest = new Point();

		Color color = colorPicker.getValue();

		for (int i = 0; i < nodes.length; i++)
		{
			for (int j = 0; j < nodes.length; j++)
			{
				float currentDistance = 0;
				float[] rgbArray = nodes[i][j].getWeights();

				// Manhattan distance over red, green and blue.
				currentDistance += Math.abs(color.getRed() - rgbArray[0]);
				currentDistance += Math.abs(color.getGreen() - rgbArray[1]);
				currentDistance += Math.abs(color.getBlue() - rgbArray[2]);

				if (currentDistance < distance)
				{
					closest.setLocation(i, j);
					distance = currentDistance;
				}
			}
		}

		// Waits out a training step still in flight, so the marker is drawn after the repaint it queues.
		synchronized (this)
		{
			Platform.runLater(() ->
			{
				context.setFill(color);
				context.setStroke(Color.BLACK);
				context.setLineWidth(3);

				// The oval's box starts at the node's coordinates and the image is drawn offset by
				// radius, so the circle centres on that node's pixel: node (100,50) gives a box
				// from (100,50) to (130,80) with its centre at (115,65), which is image pixel
				// (100,50).
				context.fillOval(closest.getX(), closest.getY(), radius * 2, radius * 2);
				context.strokeOval(closest.getX(), closest.getY(), radius * 2, radius * 2);
			});
		}
	}

	public void randomColor()
	{
		Color color = new Color(Math.random(), Math.random(), Math.random(), 1.0);
		// This only sets the picker; findColor must be run separately to locate the colour.
		colorPicker.setValue(color);
	}

	private synchronized void trainSom(int epochs)
	{
		for (int i = 0; i < epochs; ++i)
		{
			som.train(inputDataArray);
			updateImage();
		}
	}

	private synchronized void updateImage()
	{
		for (int i = 0; i < somSize; i++)
		{
			for (int j = 0; j < somSize; j++)
			{
				float[] rgbArray = nodes[i][j].getWeights();
				// i is the x coordinate, matching the x that findColor stores for its marker.
				pixels.setColor(i, j, new Color(rgbArray[0], rgbArray[1], rgbArray[2], 1.0));
			}
		}
		Platform.runLater(() ->
		{
			// Clearing the padded border as well removes any previous marker.
			context.clearRect(0.0, 0.0, somSize + radius * 2, somSize + radius * 2);
			context.drawImage(image, radius, radius);
		});
	}
}
