/*
 * Runs the race-setup and championship screens as numbered phases kept in static fields: class
 * choice, track preview, mode carousel, records, standings, a quit prompt, the win sequence and
 * the final result. keyPressed() and tick() request a change through setNextPhase() or a deferred
 * transition, and tick() applies it with setPhase(), which resets frame and prepares that phase's
 * labels, track path, shuffled grid or sprites. render() draws the current phase and counts frame
 * for its animations. Through pending and done, render() lets a deferred transition fire only
 * after one frame has been drawn with transitionPending set. Phases 100 and 101 push a race screen
 * or the game menu, and championship state such as raceClass, stepIndex, scores and sortOrder
 * survives those visits because every field is static.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so a new instance shares it with earlier ones; the constructor only clears
 * the transition handshake and queues the first phase.
 */
public final class StageScreen extends Screen {
	static int baseRadius = 10;          // arrow half-spacing around the second-row value
	static int altX = 143;               // arrow centre X for the second-row value
	static int altY = 103;               // arrow centre Y for the second-row value
	static int textPadding = 5;          // gap between the title text and the arrows
	static int topY = 73;                // arrow Y beside the track title
	static int phase;                    // current sub-phase of the stage screen
	static int nextPhase;                // phase requested through setNextPhase()
	/**
	 * Class 0 and class 1 run four tracks each, class 2 runs six.
	 */
	static final int[][] stageSlots = new int[][]{{0, 1, 2, 4}, {3, 2, 4, 5}, {1, 0, 3, 2, 4, 5}};   // track order of the championship in each class
	static final int[][] labelKeys = new int[][]{{18, 19}, {20, 21}, {22, 23}, {55, 56}, {60, 61}, {62, 63}, {66, 67}, {68, 69}, {22, 23}};   // header string ids per phase
	static final String[] pilotNames = new String[]{"M. Stern", "S. Othman", "C. Alessio", "R. Garcia", "K. Ayaka", "J. Button"};
	static boolean browsingRecords;                     // true while browsing the recorded times
	static boolean championshipOngoing;                     // true while a championship continues to its next track
	static boolean sessionOpen;                     // when set, the current sound is stopped on quitting to the menu
	static boolean retry;                     // true when the standings are shown again without a finished race; skips advancing and saving
	static boolean showArrows;                     // true when the arrows around the track title are visible
	/**
	 * pending and done form a two-step handshake with tick(); enter() and the constructor clear
	 * both so an old transition cannot carry over.
	 */
	static boolean pending;                     // set once a render sees transitionPending
	static boolean done;                     // set after that render has finished; tick() then performs the transition
	static int halfWidth;                     // half-width of the title text plus padding, spacing the arrows
	static int cursorX;                     // current arrow centre X
	static int cursorY;                     // current arrow centre Y
	static int[] bestTimes = new int[6];                   // [track] → best recorded time; 599999 = none yet
	static int[] pilotIds = new int[6];                // [slot] → shuffled pilot ID
	static int[] iconIds = new int[6];                 // [slot] → shuffled team icon ID
	static int[] ranks = new int[6];                   // [slot] → shuffled rank value
	static int[] weather = new int[6];                // weather of each track for this menu visit: 0 clear, 1 cloudy, 2 rain
	static int[] finishOrder = new int[6];
	static int[] sortOrder = new int[6];               // indices sorted by score descending; [0] = champion, [5] = last
	static int[] racePoints = new int[6];
	static int[] scores = new int[6];                  // championship points per pilot this session
	static final int[] weights = new int[]{8, 6, 4, 2, 1, 0};
	static final String placeholderText = "0'00\"0";           // displayed when a track has no recorded time yet
	static char[] timeBuffer = new char[6];                   // scratch char buffer for formatTime() before String conversion
	static int[][] stageTimes = new int[6][5];                // [track][row] → recorded time; 599999 = none yet
	static int raceClass;                  // chosen class; 0 is the slowest, shown as class 3
	static int stepIndex;                 // index of the current track within the championship
	static int levelIndex;                // currently shown track
	static int raceWeather;              // weather handed to the race
	static int scrollLimit;               // scroll distance of the final result titles
	static short[] winGraphics = {1, 1, 13, 14, 17, 18, 19, 20, 21, 26, 29};   // graphics for the win sequence; [0] is replaced per class
	static int frame;                     // frames since the current phase started
	static int maxLevel;
	static int menuCursor;                // highlighted row on the records view
	static int subMode;                   // 0 = choosing the track, 1 = choosing the second-row value
	static int stageCount;                // number of unlocked tracks
	static int newTrackCount;                // tracks newly unlocked by the championship win
	static int resultStep;                // current step within the win sequence (0-3)
	static int resultTimer;               // frame counter within the current step
	static String bestTimeLabel;              // formatted best time of the shown track
	static String stepLabel;              // "current/total" track counter of the championship
	static String[] rowLabels = new String[5];                // five formatted times (or placeholderText) on the records view
	static final short[][] newChampionshipLabels = new short[][]{{64}};                           // carousel entries when no championship is running
	static final short[][] championshipLabels = new short[][]{{64}, {65}};               // carousel entries while a championship is running
	static final short[][] timeTrialLabels = new short[][]{{53}, {54}};              // carousel entries for the mode choice
	static final short[][] quitLabels = new short[][]{{40}, {39}};              // menu box entries for the quit prompt

	static {
		for (int ind = 0; ind < 6; ++ind) {
			bestTimes[ind] = 599999;
			for (int ind2 = 0; ind2 < 5; ++ind2) {
				stageTimes[ind][ind2] = 599999;
			}
		}
	}

	public StageScreen(int firstPhase) {


		// -1 maps to phase 0, the class choice.
		if (firstPhase == -1) {
			firstPhase = 0;
		}

		done = false;
		pending = false;
		transitionPending = false;
		// Only queued here; tick() calls setPhase() when nextPhase differs from phase.
		setNextPhase(firstPhase);
		maxLevel = stageCount;
	}

	public final void render(Graphics g) {
		// Rows appear one every three rendered frames, standings starting with none and records
		// with one; e.g. frame 7 shows 2 standings rows and 3 record rows.
		int standingRows = frame / 3;
		int recordRows = frame / 3 + 1;
		// pending is set before drawing and done after it, so tick() sees done only once a whole
		// frame has been drawn with transitionPending set.
		if (transitionPending) {
			pending = true;
		}

		// Phases 100 and above draw their own full-screen content or nothing, so the shared
		// background is skipped.
		if (phase < 100) {
			drawBackground(g);
		}

		switch (phase) {
		case 0: {
			for (int ind = 0; ind < 3; ++ind) {
				SpriteManager.drawSprite(148 + ind, 8, 72 + ind * 46, ind == raceClass ? 0 : 1, 0);
				// Classes past stageCount/2 are drawn with the lock icon.
				if (ind >= stageCount / 2 + 1) {
					SpriteManager.drawSprite(35, 88, 72 + ind * 46 + 13, 0, 0);
				}

				// The chosen class title flashes: its 256 flag is set on frames where frameCounter
				// & 3 is 2 or 3.
				SpriteManager.drawText(g, 0, Main.strings[27 + ind], 125, 72 + ind * 46 + 6, 0, 9 | (ind == raceClass && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
				SpriteManager.drawText(g, 1, Main.strings[24 + ind], 14, 72 + ind * 46 + 32, -1, 8);

				if (!transitionPending) {
					GameMenu.drawBottomIcons(g, 177, 178);
				}
			}

			break;
		}
		case 1:
		case 2: {
			SpriteManager.drawText(g, 0, Main.strings[30 + levelIndex], 88, 78, -1, 9 | (phase == 1 && subMode == 0 && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
			SpriteManager.drawSprite(153, 6, 94, 0, 0);

			// unlocked tracks show their path, drawn progressively; locked ones a lock icon
			if (phase == 2 || levelIndex < stageCount) {
				// The path grows by two segments per frame after each track change, since
				// keyPressed resets frame; during a transition it is drawn whole. E.g. frame 3
				// draws 6 segments, the sixth (index 5 = frame*2-1) in the highlight colour.
				int ind = transitionPending ? RoadRaceScreen.pathPoints.length : Math.min(frame * 2, RoadRaceScreen.pathPoints.length);
				for (int ind2 = 0; ind2 < ind; ++ind2) {
					g.setColor(transitionPending ? 16711680 : ind2 == frame * 2 - 1 ? 8388608 : 16711680);
					// (ind2 + 1) % length joins the last point back to the first, closing the
					// circuit.
					g.drawLine(RoadRaceScreen.pathPoints[ind2][1], RoadRaceScreen.pathPoints[ind2][2], RoadRaceScreen.pathPoints[(ind2 + 1) % RoadRaceScreen.pathPoints.length][1], RoadRaceScreen.pathPoints[(ind2 + 1) % RoadRaceScreen.pathPoints.length][2]);
				}

				g.setColor(-1);
				// A one-pixel mark on the first path point.
				g.fillRect(RoadRaceScreen.pathPoints[0][1], RoadRaceScreen.pathPoints[0][2], 1, 1);
			} else {
				SpriteManager.drawSprite(35, 41, 129, 0, 0);
			}

			SpriteManager.drawSprite(151, 131, 95, 0, 0);
			SpriteManager.drawText(g, 1, Main.strings[36], 83, 107, 0, 8);
			SpriteManager.drawText(g, 1, String.valueOf(3 - raceClass), 143, 107, 0, 9 | (subMode == 1 && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
			// savedOption 0 adds the step counter row at y 130, so the weather row moves down to
			// 159; otherwise weather sits at 130.
			if (GameMenu.savedOption == 0) {
				SpriteManager.drawSprite(152, 98, 162, 0, 0);
				SpriteManager.drawText(g, 1, Main.strings[38], 82, 159, 0, 8);
				SpriteManager.drawText(g, 1, Main.strings[70 + weather[levelIndex]], 134, 175, 0, 9);
			} else {
				SpriteManager.drawSprite(152, 98, 133, 0, 0);
				SpriteManager.drawText(g, 1, Main.strings[38], 82, 130, 0, 8);
				SpriteManager.drawText(g, 1, Main.strings[70 + weather[levelIndex]], 134, 146, 0, 9);
			}

			if (GameMenu.savedOption == 0) {
				SpriteManager.drawSprite(155, 120, 118, 0, 0);
				SpriteManager.drawText(g, 1, stepLabel, 143, 130, 0, 9);
				SpriteManager.drawText(g, 1, Main.strings[37], 83, 130, 0, 8);
			}

			// savedOption 2 adds the best-time row below the weather row.
			if (GameMenu.savedOption == 2) {
				SpriteManager.drawSprite(152, 98, 172, 0, 0);
				SpriteManager.drawText(g, 1, Main.strings[93], 82, 169, 0, 8);
				SpriteManager.drawText(g, 1, bestTimeLabel, 134, 185, 0, 9);
			}

			if (showArrows) {
				// The arrows sit at cursorX ± halfWidth and wiggle outward by 0-2 pixels, changing
				// every second frame.
				SpriteManager.drawSprite(142, cursorX - halfWidth - Main.frameCounter / 2 % 3, cursorY, 0, 0);
				SpriteManager.drawSprite(143, cursorX + halfWidth + Main.frameCounter / 2 % 3, cursorY, 0, 0);
			}

			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 178);
			}

			break;
		}
		case 3: {
			// One pair of edge sprites per carousel entry, 22 pixels apart, matching the spacing
			// given to Carousel.setupList in setPhase(3).
			for (int ind = 0; ind < timeTrialLabels.length; ++ind) {
				SpriteManager.drawSprite(180, 8, 118 + ind * 22 - 16, 0, 0);
				SpriteManager.drawSprite(181, 168, 118 + ind * 22 - 16, 0, 0);
			}

			Carousel.render(g);
			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 178);
			}

			break;
		}
		case 4: {
			if (recordRows >= 5) {
				recordRows = 5;
			}

			SpriteManager.drawText(g, 0, Main.strings[30 + levelIndex], 88, 78, -1, 9 | (browsingRecords && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
			// Arrows are shown only when more than one track can be browsed.
			if (browsingRecords && stageCount > 1) {
				SpriteManager.drawSprite(142, cursorX - halfWidth - Main.frameCounter / 2 % 3, cursorY, 0, 0);
				SpriteManager.drawSprite(143, cursorX + halfWidth + Main.frameCounter / 2 % 3, cursorY, 0, 0);
			}

			for (int ind = 0; ind < recordRows; ++ind) {
				SpriteManager.drawSprite(151, 26, 103 + ind * 20 - 13, 0, 0);
				SpriteManager.drawSprite(152, 77, 103 + ind * 20 - 13, 0, 0);
				// Outside browsing, the row at menuCursor flashes: (frameCounter & 3) >> 1 is 1 on
				// two frames out of every four.
				SpriteManager.drawText(g, 1, RoadRaceScreen.POSITION_LABELS[ind], 38, 103 + ind * 20, 0, 9 | (!browsingRecords && ind == menuCursor ? (Main.frameCounter & 3) >> 1 : 0) << 8);
				SpriteManager.drawText(g, 1, rowLabels[ind], 112, 103 + ind * 20, -1, 9 | (!browsingRecords && ind == menuCursor ? (Main.frameCounter & 3) >> 1 : 0) << 8);
			}

			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 0, 178);
			}

			break;
		}
		case 5: {
			// The entry count follows the same label-set choice made in setPhase(5).
			for (int ind = 0; ind < (championshipOngoing ? championshipLabels.length : newChampionshipLabels.length); ++ind) {
				SpriteManager.drawSprite(180, 8, 118 + ind * 22 - 16, 0, 0);
				SpriteManager.drawSprite(181, 168, 118 + ind * 22 - 16, 0, 0);
			}

			Carousel.render(g);
			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 178);
			}

			break;
		}
		case 7: {
			if (standingRows >= 6) {
				standingRows = 6;
			}

			for (int ind = 0; ind < standingRows; ++ind) {
				SpriteManager.drawSprite(154, 0, 70 + ind * 20, 0, 0);
				SpriteManager.drawSprite(155, 129, 70 + ind * 20, 0, 0);
				// Rows follow sortOrder, so row ind shows the ind-th highest score, and rows
				// holding slot 5 flash.
				SpriteManager.drawSprite(109, 123, 83 + ind * 20 + 8, iconIds[sortOrder[ind]], 0);
				SpriteManager.drawText(g, 1, RoadRaceScreen.POSITION_LABELS[ind], 10, 83 + ind * 20, 0, 9 | (sortOrder[ind] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
				SpriteManager.drawText(g, 1, pilotNames[pilotIds[sortOrder[ind]]], 22, 83 + ind * 20, -1, 8 | (sortOrder[ind] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
				SpriteManager.drawText(g, 1, scores[sortOrder[ind]] + " pt", 152, 83 + ind * 20, -1, 9 | (sortOrder[ind] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
			}

			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 0);
			}

			break;
		}
		case 8: {
			GameMenu.drawMenuBox(g);
			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 178);
			}

			break;
		}
		case 102: {
			int titleX = 0;
			// Background sprite chosen by the won class.
			SpriteManager.drawSprite(182 + raceClass, 0, 0, 0, 0);
			// Two new sparks per rendered frame, then every particle is drawn.
			spawnSparks();
			RoadRaceScreen.drawParticles(g);
			switch (resultStep) {
				case 0 -> {
					// The title slides in 20 pixels per frame from x 264 and stops at 88; e.g.
					// frame 8 gives 104, frame 9 gives 84, clamped to 88, which ends step 0.
					if ((titleX = 264 - frame * 20) < 88) {
						titleX = 88;
					}

					SpriteManager.drawText(g, 0, Main.strings[73], titleX, 30, -2, 9);
					for (int ind2 = 0; ind2 < 8; ++ind2) {
						for (int ind3 = 0; ind3 < 2; ++ind3) {
							// Eight segments per band fade from near white (ind2 0 gives
							// 248,248,255) to deep blue (ind2 7 gives 31,31,255); the upper band
							// moves left, the lower right, and the second row (ind3 1) moves twice
							// as fast.
							g.setColor((8 - ind2) * 31, (8 - ind2) * 31, 255);
							g.fillRect(176 - frame * (16 << ind3) + 176 * ind2 / 8, 30 - SpriteManager.fontMaxHeight[0] - ind3 * 3, 22, 1);
							g.fillRect(frame * (16 << ind3) - 176 * ind2 / 8, 32 + ind3 * 3, 22, 1);
						}
					}

					// Reaching the centre ends step 0 on its own; later steps advance only on
					// input in keyPressed().
					if (titleX == 88) {
						++resultStep;
					}
				}
				case 1 -> {
					if ((Main.frameCounter & 3) > 0) {
						SpriteManager.drawText(g, 0, Main.strings[73], 88, 30, -2, 9);
					}

					for (int ind2 = 0; ind2 < 8; ++ind2) {
						for (int ind3 = 0; ind3 < 2; ++ind3) {
							g.setColor((8 - ind2) * 31, (8 - ind2) * 31, 255);
							g.fillRect(176 - frame * (16 << ind3) + 176 * ind2 / 8, 30 - SpriteManager.fontMaxHeight[0] - ind3 * 3, 22, 1);
							g.fillRect(frame * (16 << ind3) - 176 * ind2 / 8, 32 + ind3 * 3, 22, 1);
						}
					}

					SpriteManager.drawText(g, 0, Main.strings[74], 88, 30 + (220 - SpriteManager.fontLineHeight[0] - 30 - SpriteManager.fontMaxHeight[0]) / 2, -1, 9);
					SpriteManager.drawText(g, 0, Main.strings[75 + raceClass], 88, 30 + SpriteManager.fontLineHeight[0] + (170 - SpriteManager.fontMaxHeight[0]) / 2, -1, 9);
				}
				case 2 -> {
					if ((Main.frameCounter & 3) > 0) {
						SpriteManager.drawText(g, 0, Main.strings[73], 88, 30, -2, 9);
					}

					for (int ind2 = 0; ind2 < 4; ++ind2) {
						// Four lines appear one every three frames of resultTimer, using strings
						// 78-81, except that the first becomes string 82 when exactly two tracks
						// were unlocked.
						if (ind2 < resultTimer / 3) {
							SpriteManager.drawText(g, 1, Main.strings[73 + (ind2 == 0 && newTrackCount == 2 ? 9 : 5 + ind2)], 88, 80 + ind2 * SpriteManager.fontLineHeight[1], -1, 9);
						}
					}

					// From resultTimer 13 each new track name starts 10 frames after the previous
					// one; the argument before the flags counts down from 10 to 0 over those
					// frames, e.g. resultTimer 15 for the first name gives 7.
					if (resultTimer > 12) {
						for (int ind2 = 0; ind2 < newTrackCount; ++ind2) {
							if (resultTimer > 12 + ind2 * 10) {
								SpriteManager.drawText(g, 0, Main.strings[30 + stageCount + ind2], 88, 152 + 20 * ind2, resultTimer > 12 + (ind2 + 1) * 10 ? 0 : 10 - (resultTimer - 12 - ind2 * 10), 9 | ((Main.frameCounter & 3) > 1 ? 0 : 256));
							}
						}
					}
				}
				case 3 -> {
					if ((Main.frameCounter & 3) > 0) {
						SpriteManager.drawText(g, 0, Main.strings[73], 88, 30, -2, 9);
					}

					// Three lines, one every three frames: the class line (string 84 + raceClass)
					// flashing in font 0, then strings 87 and 88 in font 1.
					for (int ind2 = 0; ind2 < 3; ++ind2) {
						if (ind2 < resultTimer / 3) {
							SpriteManager.drawText(g, ind2 == 0 ? 0 : 1, Main.strings[73 + (ind2 == 0 ? 11 + raceClass : 13 + ind2)], 88, 100 + (ind2 == 0 ? 0 : SpriteManager.fontLineHeight[0]) + ind2 * SpriteManager.fontLineHeight[1], -1, 9 | (ind2 != 0 ? 0 : (Main.frameCounter & 3) > 1 ? 0 : 256));
						}
					}
				}
			}

			// resultTimer counts rendered frames; keyPressed resets it on entering steps 2 and 3
			// and reads it to ignore input until the lines are shown.
			++resultTimer;
			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 0);
			}

			break;
		}
		case 103: {
			SpriteManager.drawSprite(32, 0, 0, 0, 0);
			GameMenu.drawCheckerBand(g, 80 - SpriteManager.fontMaxHeight[0] - 15, 30 + SpriteManager.fontLineHeight[0] * 2);
			// Both titles slide 3 pixels per frame from opposite sides toward the centre, starting
			// at the scrollLimit set in setPhase(103).
			int offset = scrollLimit - frame * 3;
			if (offset < 0) {
				offset = 0;
			}

			SpriteManager.drawText(g, 0, Main.strings[89], 88 + offset, 80, -2, 265);
			SpriteManager.drawText(g, 0, Main.strings[90], 88 - offset, 80 + SpriteManager.fontLineHeight[0], -2, 265);
			// After the titles settle at frame scrollLimit/3, the last line is typed one character
			// per frame; e.g. scrollLimit 150 shows its first character at frame 51.
			if (frame > scrollLimit / 3) {
				SpriteManager.drawText(g, 1, Main.strings[91].substring(0, Math.min(Main.strings[91].length(), frame - scrollLimit / 3)), 88, 160, -1, 9);
			}


			if (!transitionPending) {
				GameMenu.drawBottomIcons(g, 177, 0);
			}

			break;
		}
		case 104:
			GameMenu.drawProgressBar(g);
			break;
		default:
			break;
		}

		// frame counts rendered frames since setPhase() reset it and drives every animation above.
		++frame;
		if (pending) {
			done = true;
		}

	}

	public final void drawBackground(Graphics scr) {
		SpriteManager.drawSprite(32, 0, 0, 0, 0);
		SpriteManager.drawSprite(145, 0, 0, 0, 0);
		int y = 67;
		for (int stripe = 0; stripe < 4; ++stripe) {
			int x;
			// Four stripes scroll one pixel per frame, even ones left and odd ones right, tiled
			// every 176 pixels to cover the width; the y steps of 42 then 36 put them at 67, 109,
			// 145 and 187.
			for (x = (stripe & 1) == 0 ? -(Main.frameCounter % 176) : Main.frameCounter % 176 - 352; x < 176; x += 176) {
				SpriteManager.drawSprite(146 + (stripe & 1), x, y, 0, 0);
			}

			y += (stripe & 1) == 0 ? 42 : 36;
		}

		// labelKeys has header pairs only for phases 0-8; when the first string is empty, the
		// second is drawn at 7,39 instead of 25,49.
		if (phase < labelKeys.length) {
			SpriteManager.drawText(scr, 0, Main.strings[labelKeys[phase][0]], 1, 29, -1, 8);
			if (Main.strings[labelKeys[phase][0]].length() != 0) {
				SpriteManager.drawText(scr, 0, Main.strings[labelKeys[phase][1]], 25, 49, -1, 8);
			} else {
				SpriteManager.drawText(scr, 0, Main.strings[labelKeys[phase][1]], 7, 39, -1, 8);
			}
		}

	}

	/**
	 * Handles one key event for the current phase, testing GameMenu action ids; phase changes are
	 * only queued, so values set here (raceClass, levelIndex, subMode) are read by setPhase() on
	 * the next tick.
	 */
	public final void keyPressed() {
		switch (phase) {
		case 0: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				setNextPhase(5);
			} else if (GameMenu.checkAction(4)) {
				SoundCanvas.playSound(0, 1);
				setNextPhase(2);
			} else if (GameMenu.checkAction(0)) {
				// Only stageCount/2+1 classes are offered, capped at 3; e.g. stageCount 4 gives 3
				// choices, stageCount 1 gives one.
				raceClass = Math.min((raceClass + (stageCount / 2 + 1 - 1)) % (stageCount / 2 + 1), 2);
			} else if (GameMenu.checkAction(1)) {
				// E.g. stageCount 2 gives two classes and raceClass 1 wraps to 0; with stageCount
				// 6 there are four, and raceClass 2 becomes 3, which the final % 3 turns into 0.
				raceClass = (raceClass + 1) % (stageCount / 2 + 1) % 3;
			}
			break;
		}
		case 1: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				// From the track row this leaves the screen, to the mode carousel when savedOption
				// is 2 and to the menu otherwise; from the class row it puts the arrows back
				// around the title.
				if (subMode == 0) {
					if (GameMenu.savedOption == 2) {
						setNextPhase(3);
					} else {
						setPendingTransition(101);
					}
				} else if (subMode == 1) {
					subMode = 0;
					cursorX = 88;
					cursorY = topY;
					halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
				}
			} else if (GameMenu.checkAction(4) && levelIndex < stageCount) {
				SoundCanvas.playSound(0, 1);
				// With more than two tracks unlocked, the first press moves the arrows to the
				// class value at altX, altY and a second press starts the race.
				if (subMode != 0 || stageCount <= 2) {
					raceWeather = weather[levelIndex];
					setPendingTransition(100);
				} else {
					cursorX = altX;
					cursorY = altY;
					halfWidth = baseRadius;
					++subMode;
				}
			} else if (GameMenu.checkAction(3)) {
				if (subMode == 0) {
					frame = 0;
					// Cycles over stageCount+1 entries so one locked track follows the unlocked
					// ones, with % 6 wrapping inside the six tracks; e.g. stageCount 3 cycles 0-3,
					// and with stageCount 6 index 5 steps to 6 % 6 = 0.
					levelIndex = (levelIndex + 1) % (stageCount + 1) % 6;
					halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
					RoadRaceScreen.levelIndex = levelIndex;
					// The preview path is loaded into RoadRaceScreen and laid out at 41,129, where
					// render draws it.
					RoadRaceScreen.loadTrack(levelIndex);
					RoadRaceScreen.layoutPath(41, 129);
					if (GameMenu.savedOption == 2) {
						if (bestTimes[levelIndex] == 599999) {
							bestTimeLabel = placeholderText;
						} else {
							RoadRaceScreen.formatTime(bestTimes[levelIndex], timeBuffer);
							bestTimeLabel = new String(timeBuffer);
						}
					}
				} else if (subMode == 1) {
					// The class wraps within stageCount/2 entries and is shown as 3-raceClass.
					raceClass = (raceClass + 1) % (stageCount / 2);
				}
			} else if (GameMenu.checkAction(2)) {
				if (subMode == 0) {
					frame = 0;
					if (stageCount > 0) {
						// Same range as the forward step; e.g. stageCount 2 gives ind 3, so
						// levelIndex 0 steps back to 2, the locked track.
						int ind = Math.min(6, stageCount + 1);
						levelIndex = (levelIndex + (ind - 1)) % ind;
					}

					halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
					if (GameMenu.savedOption == 2) {
						if (bestTimes[levelIndex] == 599999) {
							bestTimeLabel = placeholderText;
						} else {
							RoadRaceScreen.formatTime(bestTimes[levelIndex], timeBuffer);
							bestTimeLabel = new String(timeBuffer);
						}
					}

					RoadRaceScreen.levelIndex = levelIndex;
					RoadRaceScreen.loadTrack(levelIndex);
					RoadRaceScreen.layoutPath(41, 129);
				} else if (subMode == 1) {
					// subMode 1 is reached only with stageCount above 2, so stageCount/2 is at
					// least 1 and the modulus is never 0; e.g. stageCount 4 steps raceClass 0 back
					// to 1.
					raceClass = (raceClass + (stageCount / 2 - 1)) % (stageCount / 2);
				}
			}
			break;
		}
		case 2: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				// Outside a championship this returns to the class choice; during one it goes
				// through the quit prompt.
				if (!championshipOngoing) {
					setNextPhase(0);
				} else {
					setNextPhase(8);
				}
			} else if (GameMenu.checkAction(4)) {
				SoundCanvas.playSound(0, 1);
				raceWeather = weather[levelIndex];
				setPendingTransition(100);
			}
			break;
		}
		case 3: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				setPendingTransition(101);
			}
			break;
		}
		case 4: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				setNextPhase(3);
			} else if (GameMenu.checkAction(2) && browsingRecords) {
				// Browsing covers only unlocked tracks, e.g. stageCount 4 steps back from 0 to 3,
				// and each step reformats all five rows.
				levelIndex = (levelIndex + (stageCount - 1)) % stageCount;
				halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
				for (int ind = 0; ind < 5; ++ind) {
					if (stageTimes[levelIndex][ind] == 599999) {
						rowLabels[ind] = placeholderText;
					} else {
						RoadRaceScreen.formatTime(stageTimes[levelIndex][ind], timeBuffer);
						rowLabels[ind] = new String(timeBuffer);
					}
				}
			} else if (GameMenu.checkAction(3) && browsingRecords) {
				levelIndex = (levelIndex + 1) % stageCount;
				halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
				for (int ind = 0; ind < 5; ++ind) {
					if (stageTimes[levelIndex][ind] == 599999) {
						rowLabels[ind] = placeholderText;
					} else {
						RoadRaceScreen.formatTime(stageTimes[levelIndex][ind], timeBuffer);
						rowLabels[ind] = new String(timeBuffer);
					}
				}
			}
			break;
		}
		case 5: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				setPendingTransition(101);
			}
			break;
		}
		case 7: {
			if (GameMenu.checkAction(4)) {
				SoundCanvas.playSound(0, 1);
				// A retry shows the standings again without a race, so stepIndex and the save are
				// left alone.
				if (!retry) {
					++stepIndex;
				}

				// More tracks remain in this championship, so the next track follows.
				if (stepIndex < stageSlots[raceClass].length) {
					championshipOngoing = true;
					if (!retry) {
						Main.saveProgress();
					}

					setNextPhase(2);
				} else {
					championshipOngoing = false;
					Main.saveProgress();
					// sortOrder[0] holds the top score: slot 5 on top leads to the win sequence,
					// anything else to the final result.
					if (sortOrder[0] == 5) {
						setNextPhase(102);
					} else {
						setNextPhase(103);
					}
				}

				retry = false;
			}
			break;
		}
		case 8: {
			if (GameMenu.checkAction(5)) {
				SoundCanvas.playSound(7, 1);
				setNextPhase(2);
			}
			break;
		}
		case 102: {
			if (GameMenu.checkAction(4)) {
				// Only steps 1-3 respond, each waiting until its lines are fully shown.
				switch (resultStep) {
				case 1: {
					if (resultTimer > 12) {
						// With no track newly unlocked, step 2 is skipped and the menu follows.
						if (newTrackCount <= 0) {
							setPendingTransition(101);
							break;
						}

						resultTimer = 0;
						++resultStep;
					}
					break;
				}
				case 2: {
					// E.g. newTrackCount 2 needs resultTimer above 32, after the second name has
					// finished.
					if (resultTimer > 12 + newTrackCount * 10) {
						// The third step is shown only when the won class was above what was
						// previously unlocked; e.g. stageCount 3 gives 2, so raceClass 2 shows it.
						if ((stageCount + 1) / 2 < raceClass + 1) {
							resultTimer = 0;
							++resultStep;
						} else {
							setPendingTransition(101);
						}
					}
					break;
				}
				case 3: {
					if (resultTimer > 12) {
						SoundCanvas.playSound(0, 1);
						setPendingTransition(101);
					}
				}
				}
			}
			break;
		}
		case 103: {
			// Accepted only once the last line is fully typed.
			if (GameMenu.checkAction(4) && frame > scrollLimit / 3 + Main.strings[91].length()) {
				SoundCanvas.playSound(0, 1);
				setPendingTransition(101);
			}
			break;
		}
		}
	}

	@Override
	public final void enter() {
		done = false;
		pending = false;
		transitionPending = false;
		SpriteManager.loadTotal = 100;
		SpriteManager.loadProgress = 0;
		SpriteManager.progressEnabled = true;
		phase = 104;
		SpriteManager.resetSprites(new short[]{1, 13, 14, 17, 18, 19, 20, 21, 26, 29});
		SpriteManager.setPalettes(20, new byte[]{-1, 4});
		SpriteManager.setPalettes(1, new byte[]{6, 8});
		SpriteManager.setPalettes(13, new byte[]{5, 7});
		SpriteManager.setPalettes(26, new byte[]{-1, 0, 1, 2, 3, 9});
		SpriteManager.refreshGraphics();
		for (int ind = 0; ind < 6; ++ind) {
			// Each track gets a weather 0-2 for this menu visit; the same weather is shown and
			// handed to the race.
			weather[ind] = Math.abs(SoundCanvas.random.nextInt()) % 3;
		}

		SpriteManager.progressEnabled = false;
		phase = 0;
	}

	/**
	 * Switches to newPhase and runs its one-time setup, so the state read by render() and
	 * keyPressed() is ready before the next frame.
	 */
	static final void setPhase(int newPhase) {
		StageScreen.phase = newPhase;
		frame = 0;
		switch (newPhase) {
		case 0: {
			// A new championship: scores cleared, class back to 0 and the first track.
			championshipOngoing = false;
			for (int ind = 0; ind < 6; ++ind) {
				scores[ind] = 0;
			}

			raceClass = 0;
			stepIndex = 0;
			shuffleSlots();
			break;
		}
		case 1: {
			levelIndex = 0;
			cursorX = 88;
			cursorY = topY;
			showArrows = true;
			subMode = 0;
			halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
			shuffleSlots();
			if (GameMenu.savedOption == 2) {
				if (bestTimes[levelIndex] == 599999) {
					bestTimeLabel = placeholderText;
				} else {
					RoadRaceScreen.formatTime(bestTimes[levelIndex], timeBuffer);
					bestTimeLabel = new String(timeBuffer);
				}
			}

			RoadRaceScreen.levelIndex = levelIndex;
			RoadRaceScreen.loadTrack(levelIndex);
			RoadRaceScreen.layoutPath(41, 129);
			break;
		}
		case 2: {
			shuffleSlots();
			showArrows = false;
			// stageSlots lists the track order for each class; stepIndex must stay below its
			// length.
			levelIndex = stageSlots[raceClass][stepIndex];
			// E.g. raceClass 0 and stepIndex 1 give track stageSlots[0][1] = 1 and the label
			// "2/4".
			stepLabel = (stepIndex + 1) + "/" + stageSlots[raceClass].length;
			RoadRaceScreen.levelIndex = levelIndex;

			RoadRaceScreen.loadTrack(levelIndex);
			RoadRaceScreen.layoutPath(41, 129);

			subMode = 0;
			break;
		}
		case 3:
			Carousel.setupList(timeTrialLabels, 88, 118, 22, 0, 9, 0, 0, 1, -1);
			break;
		case 4: {
			// The mode carousel sets browsingRecords before requesting phase 4, so the save runs
			// only when phase 4 is requested with it false.
			if (!browsingRecords) {
				Main.saveProgress();
			}

			cursorX = 88;
			cursorY = topY;
			halfWidth = SpriteManager.textWidth(0, Main.strings[30 + levelIndex], 0) / 2 + textPadding;
			for (int ind = 0; ind < 5; ++ind) {
				if (stageTimes[levelIndex][ind] == 599999) {
					rowLabels[ind] = placeholderText;
				} else {
					RoadRaceScreen.formatTime(stageTimes[levelIndex][ind], timeBuffer);
					rowLabels[ind] = new String(timeBuffer);
				}
			}
			break;
		}
		case 5: {
			Main.loadProgress();
			sessionOpen = false;
			// cheatDone unlocks all six tracks.
			if (GameMenu.cheatDone) {
				stageCount = 6;
			}

			Carousel.setupList(championshipOngoing ? championshipLabels : newChampionshipLabels, 88, 118, 22, 0, 9, 0, 0, 1, -1);
			break;
		}
		case 7: {
			// Copies the scores and bubble-sorts them descending, carrying sortOrder along;
			// because equal scores also swap (<=), ties put the higher slot first, e.g. all scores
			// 0 give sortOrder 5,4,3,2,1,0.
			int[] sortedScores = new int[6];
			for (int ind = 0; ind < 6; ++ind) {
				sortedScores[ind] = scores[ind];
				sortOrder[ind] = ind;
			}

			for (int ind = 0; ind < 5; ++ind) {
				for (int ind2 = 4; ind2 >= ind; --ind2) {
					if (sortedScores[ind2] <= sortedScores[ind2 + 1]) {
						int ind3 = sortedScores[ind2];
						sortedScores[ind2] = sortedScores[ind2 + 1];
						sortedScores[ind2 + 1] = ind3;
						ind3 = sortOrder[ind2];
						sortOrder[ind2] = sortOrder[ind2 + 1];
						sortOrder[ind2 + 1] = ind3;
					}
				}
			}
			break;
		}
		case 8: {
			GameMenu.showMenuBox(95, 0, quitLabels, 110);
			break;
		}
		case 100: {
			// Cleared before the race so that a later phase 4 saves progress.
			browsingRecords = false;
			Main.pushScreen(new RoadRaceScreen());
			break;
		}
		case 101: {
			Main.pushScreen(new GameMenu());
			break;
		}
		case 102: {
			resultStep = 0;
			resultTimer = 0;
			// A win in class raceClass unlocks up to (raceClass+1)*2 tracks, never fewer than
			// already unlocked; e.g. stageCount 2 and raceClass 1 give 4, so newTrackCount is 2.
			maxLevel = Math.max(stageCount, (raceClass + 1) * 2);
			newTrackCount = maxLevel - stageCount;
			// Slot 0 holds the graphic for the won class; the other ids match the set loaded
			// in enter().
			winGraphics[0] = (short) (34 + raceClass);
			SpriteManager.resetSprites(winGraphics);
			SpriteManager.setPalettes(20, new byte[]{-1, 4});
			SpriteManager.setPalettes(1, new byte[]{6, 8});
			SpriteManager.setPalettes(13, new byte[]{5, 7});
			SpriteManager.refreshGraphics();
			RoadRaceScreen.resetParticles();
			SoundCanvas.playSound(5, 1);
			break;
		}
		case 103: {
			// Half the wider title plus 88 is where each title starts; e.g. width 124 gives 150,
			// so the titles settle at frame 50.
			scrollLimit = Math.max(SpriteManager.textWidth(0, Main.strings[89], -2), SpriteManager.textWidth(0, Main.strings[90], -2)) / 2 + 88;
			SoundCanvas.playSound(6, 1);
			break;
		}
		}

	}

	// spawn two randomly coloured particles just above the top of the screen
	static final void spawnSparks() {
		for (int ind = 0; ind < 2; ++ind) {
			// Java's % keeps the sign of nextInt(), so x spans 1-175 and y -34 to -6; each colour
			// channel is 32-254, packed as red<<16, green<<8, blue.
			RoadRaceScreen.addParticle(88 + SoundCanvas.random.nextInt() % 88, -20 + SoundCanvas.random.nextInt() % 15, (byte) (SoundCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 49, (32 + Math.abs(SoundCanvas.random.nextInt() % 223) << 16) + (32 + Math.abs(SoundCanvas.random.nextInt() % 223) << 8) + (32 + Math.abs(SoundCanvas.random.nextInt() % 223)));
		}
	}

	/**
	 * Only records the request; tick() applies it at its start.
	 */
	public final void setNextPhase(int newPhase) {
		nextPhase = newPhase;
	}

	@Override
	public final void tick() {
		if (phase != nextPhase) {
			setPhase(nextPhase);
		}

		if (transitionPending && done) {
			setPhase(transitionIndex);
		}

		switch (phase) {
		case 3: {
			Carousel.handleInput();
			if (Carousel.locked) {
				if (Carousel.selected == 0) {
					SoundCanvas.playSound(0, 1);
					setNextPhase(1);
				} else {
					SoundCanvas.playSound(0, 1);
					setNextPhase(4);
					// Set now, before setPhase(4) reads them on the next tick, so records open on
					// track 0 without a save.
					levelIndex = 0;
					browsingRecords = true;
				}
			}
			break;
		}
		case 5: {
			Carousel.handleInput();
			if (Carousel.locked) {
				if (Carousel.selected == 0) {
					SoundCanvas.playSound(0, 1);
					setNextPhase(0);
				} else {
					SoundCanvas.playSound(0, 1);
					setNextPhase(7);
					// retry makes the standings in phase 7 resume the current track without
					// counting a race.
					retry = true;
				}
			}
			break;
		}
		case 8: {
			switch (GameMenu.consumeSelection()) {
			case 0: {
				SoundCanvas.playSound(0, 1);
				setNextPhase(2);
				break;
			}
			case 1: {
				if (sessionOpen) {
					SoundCanvas.stopCurrentSound();
					SoundCanvas.playSound(0, 1);
				}

				setPendingTransition(101);
				break;
			}
			}
			break;
		}
		}
	}

	// Mid-championship only the three lowest rank values are swapped around;
	// otherwise pilot, icon and rank assignments are all reshuffled
	static final void shuffleSlots() {
		int ind;
		int ind2;
		// The partial reshuffle applies when savedOption is 0 and the championship is past its
		// first track.
		if (GameMenu.savedOption == 0 && stepIndex != 0) {
			int[] slotByRank = new int[3];
			// Maps rank values 0-2 back to the slots 0-4 holding them; slot 5 is not scanned.
			for (ind = 0; ind < 5; ++ind) {
				if (ranks[ind] < 3) {
					slotByRank[ranks[ind]] = ind;
				}
			}

			for (ind = 0; ind < 3; ++ind) {
				// Each position swaps with the next, cyclically, on even odds, then the ranks are
				// written back; slots with rank 3 or more keep theirs.
				if (Math.abs(SoundCanvas.random.nextInt()) % 1000 < 500) {
					ind2 = slotByRank[ind];
					slotByRank[ind] = slotByRank[(ind + 1) % 3];
					slotByRank[(ind + 1) % 3] = ind2;
				}
			}

			for (ind = 0; ind < 3; ++ind) {
				ranks[slotByRank[ind]] = ind;
			}
		} else {
			int[] pilotPool = new int[6];
			int[] iconPool = new int[6];
			int[] rankPool = new int[6];

			for (ind = 0; ind < 6; ++ind) {
				pilotPool[ind] = ind;
				iconPool[ind] = ind;
				rankPool[ind] = ind;
			}

			for (ind = 0; ind < 6; ++ind) {
				// Picks come from the first 5-ind entries of a pool still holding 6-ind values, so
				// value 5, always last, is taken only at ind 5: slot 5 always gets pilot, icon and
				// rank 5, slots 0-4 permutations of 0-4. The ind == 5 case also avoids % 0.
				int pilotPick = ind == 5 ? 0 : Math.abs(SoundCanvas.random.nextInt() % (6 - ind - 1));
				int iconPick = ind == 5 ? 0 : Math.abs(SoundCanvas.random.nextInt() % (6 - ind - 1));
				int rankPick = ind == 5 ? 0 : Math.abs(SoundCanvas.random.nextInt() % (6 - ind - 1));
				pilotIds[ind] = pilotPool[pilotPick];
				iconIds[ind] = iconPool[iconPick];
				ranks[ind] = rankPool[rankPick];

				// Shifting later entries down removes the pick and keeps the live part of the pool
				// contiguous.
				for (int ind5 = pilotPick; ind5 < 5; ++ind5) {
					pilotPool[ind5] = pilotPool[ind5 + 1];
				}

				for (int ind5 = iconPick; ind5 < 5; ++ind5) {
					iconPool[ind5] = iconPool[ind5 + 1];
				}

				for (int ind5 = rankPick; ind5 < 5; ++ind5) {
					rankPool[ind5] = rankPool[ind5 + 1];
				}
			}
		}
	}
}
