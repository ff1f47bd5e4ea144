package com.telnedor.prtgandroid.seriousbusiness.gameoflife;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The logic class,
 *
 * Handles rules and calculates the new state of each Sensor
 */
public class Board {
	// The 2d array of sensors
	private Sensor[][] mBoard;
	// The array of all sensors
	private Sensor[] mSensors;
	// Number of generations -> used for a reset
	private int mGenerationsWithoutAChange = 0;
	// Number of columns
	private int mCols;
	// Number of rows
	private int mRows;

	/**
	 * @param cols
	 *            Number of columns
	 * @param rows
	 *            Number of rows
	 * @param width
	 *            The width of each Sensor
	 * @param height
	 *            The height of each Sensor
	 */
	public Board(int cols, int rows, int width, int height) {
		mCols = cols;
		mRows = rows;
		// Start setup
		setup(width, height);
	}

	/**
	 * A dead sensor with exactly 3 living neighbors will live
	 */
	private boolean checkRuleFour(Sensor target, Sensor[] neighbors) {
		// Neighbor arrays hold only living sensors, so length is the live count, 0 to 8. A dead
		// sensor comes up only at exactly 3.
		return (!target.isUp && neighbors.length == 3);
	}

	/**
	 * A living sensor with less than 2 neighbors will die
	 */
	private boolean checkRuleOne(Sensor target, Sensor[] neighbors) {
		// Rules one to three apply only to living sensors. A dead sensor with any count other than
		// 3 matches no rule and stays down.
		return (target.isUp && neighbors.length < 2);
	}

	/**
	 * A living sensor with more than 3 neighbors will die by overpopulation
	 */
	private boolean checkRuleThree(Sensor target, Sensor[] neighbors) {
		return (target.isUp && neighbors.length > 3);
	}

	/**
	 * A living sensor with 2 or 3 neighbors will live
	 */
	private boolean checkRuleTwo(Sensor target, Sensor[] neighbors) {
		// One covers 0 and 1, two covers 2 and 3, and three covers 4 to 8, so each living sensor
		// matches exactly one rule.
		return (target.isUp && (neighbors.length == 2 || neighbors.length == 3));
	}

	/**
	 * Fills the mSensors array with references of the mBoard sensors These will
	 * be used to update the state and draw each sensor
	 */
	private void fillSensorArray() {
		List<Sensor> sensorList = new ArrayList<Sensor>();
		// The order is column by column: index = column * mRows + row. With 4 rows, sensor (2,1)
		// lands at index 9. The entries are the same Sensor objects as in mBoard.
		for (int i = 0; i < mCols; i++) {
			for (int j = 0; j < mRows; j++) {
				sensorList.add(mBoard[i][j]);
			}
		}
		mSensors = sensorList.toArray(new Sensor[mCols * mRows]);
	}

	/**
	 * Returns the neighbors of each Sensor These neighbors will come from the
	 * mBoard array (2d array) so edges/corners can be simulated
	 */
	private Sensor[] getNeighbors(Sensor target) {
		// get neighbors from board
		int column = target.column;
		// Cells beyond an edge are skipped rather than wrapped, so a corner has at most 3
		// neighbors and an edge cell at most 5.
		int row = target.row;
		List<Sensor> list = new ArrayList<Sensor>();
		int r = 0;
		int c = 0;
		// Check Neighbors one by one if they are up or down
		c = column - 1;
		if (c >= 0) {
			Sensor result = getSensor(c, row);
			if (result.isUp)
				// add to list if sensor is up
				list.add(result);
		}
		if (c >= 0) {
			r = row + 1;
			if (r <= mRows - 1) {
				Sensor result = getSensor(c, r);
				if (result.isUp)
					list.add(result);
			}
		}
		r = row + 1;
		if (r <= mRows - 1) {
			Sensor result = getSensor(column, r);
			if (result.isUp)
				list.add(result);
		}
		// r still holds row + 1 here, so the first check is the lower-right diagonal.
		c = column + 1;
		if (c <= mCols - 1 && r <= mRows - 1) {
			Sensor result = getSensor(c, r);
			if (result.isUp)
				list.add(result);
		}
		if (c <= mCols - 1) {
			Sensor result = getSensor(c, row);
			if (result.isUp)
				list.add(result);
		}
		// The remaining three checks cover the row above: left, middle and right.
		c = column - 1;
		r = row - 1;
		if (c >= 0 && r >= 0) {
			Sensor result = getSensor(c, r);
			if (result.isUp)
				list.add(result);
		}
		r = row - 1;
		if (r >= 0) {
			Sensor result = getSensor(column, r);
			if (result.isUp)
				list.add(result);
		}
		c = column + 1;
		if (c <= mCols - 1 && r >= 0) {
			Sensor result = getSensor(c, r);
			if (result.isUp)
				list.add(result);
		}
		// Copy list to array and return it
		return list.toArray(new Sensor[list.size()]);
	}

	/**
	 * Setup the seeds (initial state)
	 *
	 * @param width
	 *            The width of each Sensor
	 * @param height
	 *            The height of each Sensor
	 */
	private void setup(int width, int height) {
		// build the board
		mSensors = new Sensor[mCols * mRows];
		int[] dimensions = new int[]{ mCols, mRows };
		// This creates Sensor[mCols][mRows], so the board is indexed [column][row] throughout.
		mBoard = (Sensor[][]) Array.newInstance(Sensor.class, dimensions);
		for (int x = 0; x < mCols; x++) {
			// Pixel position is grid index times sensor size. For example, column 3 with width 64
			// draws at x = 192.
			for (int y = 0; y < mRows; y++) {
				// setup sensors with a random state each
				mBoard[x][y] = new Sensor(x, y, x * width, y * height, new Random()
						.nextBoolean());
			}
		}
		// Fill sensor array
		fillSensorArray();
	}

	/**
	 * get Sensor from 2d array
	 */
	public Sensor getSensor(int column, int row) {
		// Indices outside 0..mCols-1 or 0..mRows-1 throw ArrayIndexOutOfBoundsException.
		return mBoard[column][row];
	}

	/**
	 * get Sensor from 1d array
	 */
	public Sensor[] getSensors() {
		return mSensors;
	}

	/**
	 * Set every Sensor to a random state
	 */
	public void randomize() {
		for (int x = 0; x < mCols; x++) {
			for (int y = 0; y < mRows; y++) {
				mBoard[x][y].setUp(new Random().nextBoolean());
			}
		}
	}

	/**
	 * Set Sensor specified by column/row to down
	 */
	public void setDown(int column, int row) {
		mBoard[column][row].setUp(false);
	}

	/**
	 * Set Sensor specified by column/row to up
	 */
	public void setUp(int column, int row) {
		mBoard[column][row].setUp(true);
	}

	/**
	 * Checks each Sensor for all the rules If something died or something came
	 * to live it will flag a change Give the flagged Sensors the new state
	 */
	public void update() {
		// Survivors never set this flag, so a generation where living sensors only stay up counts
		// as unchanged.
		boolean changes = false;

		// create list of things to flip (on/off)
		List<Sensor> up = new ArrayList<Sensor>();
		List<Sensor> down = new ArrayList<Sensor>();

		// Every rule reads the current state. Flips are applied only after the whole pass, so one
		// sensor's new state never affects its neighbors in the same generation.
		for (Sensor target : mSensors) {
			// get neighbors
			Sensor[] neighbors = getNeighbors(target);
			// check the rules using the neighbors
			if (checkRuleOne(target, neighbors)) {
				// add to "things to flip" and flag a change
				down.add(target);
				changes = true;
			}
			if (checkRuleTwo(target, neighbors)) {
				// survivor stays up, no change flagged
				up.add(target);
			}
			if (checkRuleThree(target, neighbors)) {
				// add to "things to flip" and flag a change
				down.add(target);
				changes = true;
			}
			if (checkRuleFour(target, neighbors)) {
				// add to "things to flip" and flag a change
				up.add(target);
				changes = true;
			}
		}

		// If something changed we need to flip some Sensors
		if (changes) {
			// A sensor lands in at most one list, so the order of these two loops does not matter.
			for (Sensor flip : up) {
				setUp(flip.column, flip.row);
			}
			for (Sensor flip : down) {
				setDown(flip.column, flip.row);
			}
		} else {
			// check if maybe it is time to reset the board
			if (mGenerationsWithoutAChange > 10) {
				// reset board, randomize
				mGenerationsWithoutAChange = 0;
				// Only unchanged generations increment the counter, and only this reset clears it.
				// The 12th unchanged update since the last reset randomizes the board.
				randomize();
			} else {
				// increase the generation counter
				mGenerationsWithoutAChange++;
			}
		}
		// Refill the sensor array (1d) to update it with the changes
		fillSensorArray();
	}
}
