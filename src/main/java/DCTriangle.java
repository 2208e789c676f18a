/*
 * Runs the game's top-level state machine. Platform callbacks buffer key and pointer events, and
 * each update call replays them into the handler for the current state. Update then applies any
 * queued state or screen change and, at most once per 25 ms, advances timers and the active
 * state's logic. State changes take two steps: setPendingState, transitionTo and enterScreen only
 * record pendingState and nextScreen, and update commits them through applyPendingState and
 * advanceScreen. Menus are built on demand into screens, indexed by screen id. Settings and high
 * scores go to record "s" and come back from it in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTriangle extends GameMidlet
{

	/**
	 * State ids are not contiguous. Id 6 is matched next to STATE_MENU in update and paint, and
	 * next to STATE_HELP in applyPendingState, without a named constant.
	 */
	private static final int STATE_TITLE = 3;

	private static final int STATE_SPLASH = 0;

	private static final int STATE_PLAY = 5;

	private static final int STATE_ADVERT = 7;

	private static final int STATE_ADVERT2 = 8;

	private static final int STATE_HELP = 9;

	private static final int STATE_ABOUT = 10;

	private static final int STATE_MENU = 2;

	private static final int STATE_SECOND_TITLE = 4;

	/**
	 * Once true, an action-0 key that maps to 48 resets the player and runs onStateChange(0). It
	 * also stops enterScreen from updating the high scores.
	 */
	public static boolean secretUnlocked;

	/**
	 * Counts how many entries of keySequence have matched so far. It returns to 0 on a mismatch
	 * and after a full match.
	 */
	private static int cheatCodeIndex;

	/**
	 * Compared against the raw keyCode, not the mapped key, one entry per action-0 key event in
	 * the menu state.
	 */
	private static byte[] keySequence = { 50, 54, 50, 52, 51, 54, 56 };

	/**
	 * The static default 0 equals STATE_SPLASH, so the first update call applies the splash state.
	 */
	private static int pendingState;

	public static int currentState;

	/**
	 * Remembered so that confirming warning screen 21 or 22 can rerun handleMenuChoice with the
	 * same choice.
	 */
	private static int lastMenuId;

	/**
	 * A value of 2 routes input, update and paint to GameScreen2, and any other value routes them
	 * to PuzzleGame. handleMenuChoice sets it to 1 or 2.
	 */
	public static int playerMode;

	/**
	 * Records the mode at the moment the pause menu opens. applyPendingState reads it to call
	 * PuzzleGame.onBack when play resumes.
	 */
	private static int previousMode;

	/**
	 * Loaded once by setupMenuScreen. It is cleared when AdMenu.update returns 1, so the next
	 * visit loads it again.
	 */
	private static Image[] menuImages;

	/**
	 * Set from the handler's priority or update result 4. It picks the text of screen 10, and in
	 * enterScreen it disables both the record write and the high-score update.
	 */
	public static boolean useAltMode;

	public static long currentTime;

	public static long lastFrameTime;

	/**
	 * Raw milliseconds of the last stepped frame, not clamped. The title timers add this value,
	 * while state logic receives it capped at 200.
	 */
	public static int frameDelta;

	private static Image titleImage;

	/**
	 * Together with the next three fields this is a one-slot key buffer. Only the first event
	 * between two update calls is kept.
	 */
	private static int keyCode;

	private static int keyAction;

	private static boolean hasPendingKey;

	/**
	 * Set when an action-1 event for the buffered key follows a buffered action-0 event, so update
	 * can replay the action-1 event after handling the first one.
	 */
	private static boolean pendingRepeat;

	/**
	 * Touch fields form a one-slot buffer like the key fields, filled by onPointerEvent and read
	 * by processTouch.
	 */
	private static int touchX;

	private static int touchY;

	private static int touchType;

	private static boolean hasPendingTouch;

	/**
	 * Indexed by screen id from 1 to 22. A null entry is built when openScreen first needs it.
	 */
	private static Menu[] screens = new Menu[23];

	/**
	 * Holds the screen each screen goes back to. It is written only while the entry is still 0, so
	 * later visits keep the first return target.
	 */
	private static int[] returnScreens = new int[23];

	/**
	 * Last selected row of each screen, which openScreen restores. A stored -1 is turned into 0.
	 */
	public static byte[] screenScrollPositions = new byte[23];

	/**
	 * 0 means no screen change is queued. enterScreen may store -1 together with a non-menu state.
	 */
	private static int nextScreen;

	private static int currentScreenId;

	private static Hashtable imageCache;

	private static Image[] splashImages;

	private static Image backgroundImage;

	private static Image logoImage;

	/**
	 * A mixed slot array. Slot 0 is splash progress, 1 marks that the language is already known, 2
	 * requests a new session on enterScreen, and 3 is the title timer in ms. Slot 4 is the
	 * language index, 5 marks a game in progress, 6 requests the progress overlay on the next
	 * paint, and 7 counts input-blocking frames. Slots 8 and 9 say where to go after a handler
	 * state ends, and 10 tracks music as 0, 1 or 2.
	 */
	private static int[] stateCounters = new int[11];

	/**
	 * Incremented for each new game. It ties row 1 high-score entries to the session that made
	 * them.
	 */
	private static int gameSessionId;

	/**
	 * Runs parallel to highScoreTable[1], and entries move with that row when it is sorted.
	 */
	private static int[] highScoreSessions = new int[5];

	/**
	 * Row 0 holds GameScreen2 final scores and row 1 holds PuzzleGame totals. Each row keeps five
	 * entries in descending order.
	 */
	private static int[][] highScoreTable = new int[2][5];

	/**
	 * Fetched at splash step 70. It drives the help and about states and answers the handleKey
	 * queries that decide whether those states are entered.
	 */
	private static TrialManager currentMenuHandler;

	private static boolean skipBackground = false;

	private static boolean isResumable = false;

	/**
	 * Starts as the inverse of isResumable. checkActivation, which alone changes it, runs only
	 * when isResumable is true.
	 */
	public static boolean isFullVersion = !DCTriangle.isResumable;

	private static boolean tokensReady = false;

	private static String[] verificationTokens = null;

	/**
	 * Builds verificationTokens once, then sets isFullVersion false if any token equals the
	 * current level name. If no token matches, it sets isFullVersion true after checking the last
	 * one. With an empty token array the loop never runs and isFullVersion keeps its value.
	 */
	private static void checkActivation()
	{

		if (!tokensReady)
		{
			String source = "null";
			int sourceIndex = 0;
			int tokenIndex = 0;
			// Tokens are two characters with one separator between them. For example, a source of
			// length 5 such as "ab,cd" gives (5+1)/3 = 2 tokens, "ab" and "cd".
			verificationTokens = new String[(source.length() + 1) / 3];

			while (sourceIndex < source.length())
			{
				verificationTokens[tokenIndex] = source.substring(sourceIndex, sourceIndex + 2);
				sourceIndex += 3;
				tokenIndex++;
			}

			tokensReady = true;
		}

		for (int i = 0; i < verificationTokens.length; i++)
		{

			if (verificationTokens[i].equals(GameScreen.getLevelName()))
			{
				isFullVersion = false;
				break;
			}

			if (i == verificationTokens.length - 1)
			{
				isFullVersion = true;
			}
		}
	}

	/**
	 * Handles the event buffered in the key slot. Sequence tracking and the unlock key run before
	 * the per-state dispatch and can consume the event.
	 */
	private static final void handleKeyPress()
	{
		int mappedKey = GameScreen.mapKeyCode(keyCode);
		// The key sequence is tracked only for action-0 events in the menu state. A full match
		// jumps to screen 20 and consumes the key.
		if (keyAction == 0 && currentState == STATE_MENU)
		{

			if (keyCode == keySequence[cheatCodeIndex])
			{
				cheatCodeIndex++;
				if (cheatCodeIndex == keySequence.length)
				{
					cheatCodeIndex = 0;
					secretUnlocked = true;
					transitionTo(20);
					return;
				}
			} else
			{
				cheatCodeIndex = 0;
			}
		}

		if (secretUnlocked && keyAction == 0 && mappedKey == 48)
		{

			GameScreen.resetPlayer();
			getInstance().onStateChange(0);
			return;
		}
		switch (currentState)
		{
		case STATE_MENU:
			screens[currentScreenId].handleKey(keyCode, keyAction);
			// Screen 1 is the language list. Command label 0 follows the highlighted row, taken
			// from column 1 of the language info.
			if (currentScreenId == 1)
			{
				int i = screens[1].selectedIndex;
				GameScreen.setCommandLabel(0, GameScreen.getLanguageInfo()[i][1]);
				return;
			}
			break;

		case STATE_SECOND_TITLE:
		case STATE_TITLE:

			// 65535 is above both title limits, 3000 and 8600, so the next stepped update ends the
			// current title phase.
			if (keyAction == 0)
				stateCounters[3] = 65535;
			return;

		case STATE_PLAY:
			if (playerMode == 2)
			{
				GameScreen2.keyEvent(keyCode, keyAction);
			} else
			{
				PuzzleGame.keyPressed(keyCode, keyAction);
			}
			return;

		case STATE_HELP:
		case STATE_ABOUT:
			currentMenuHandler.pointerPressed(keyCode, keyAction);
			break;

		case STATE_ADVERT:
		case STATE_ADVERT2:
			AdMenu.onKeyEvent(keyCode, keyAction);
			break;
		}
	}

	/**
	 * Stores the touch and handles it at once, skipping the buffer. onPointerEvent uses it when
	 * the slot is occupied and no change is queued.
	 */
	private static final void queueTouch(int i, int j, int k)
	{
		touchX = i;
		touchY = j;
		touchType = k;
		processTouch();
	}

	private static final void processTouch()
	{
		switch (currentState)
		{
		case STATE_MENU:
			screens[currentScreenId].handlePointer(touchX, touchY, touchType);
			if (currentScreenId == 1)
			{
				int i = screens[1].selectedIndex;
				GameScreen.setCommandLabel(0, GameScreen.getLanguageInfo()[i][1]);
				return;
			}
			break;

		case STATE_SECOND_TITLE:
		case STATE_TITLE:
			if (touchType == 0)
				stateCounters[3] = 65535;
			return;

		case STATE_PLAY:
			// While a dialog is open, touches reach only the dialog, and only when its progress
			// equals 500. Any other non-zero progress drops the touch.
			if (GameScreen2.dialogProgress != 0)
			{
				if (GameScreen2.dialogProgress == 500)
				{
					GameScreen2.dialog.handlePointer(touchX, touchY, touchType);
					return;
				}
			} else
			{
				if (playerMode == 2)
				{
					GameScreen2.pointerPressed(touchX, touchY, touchType);
				} else
				{
					PuzzleGame.pointerPressed(touchX, touchY, touchType);
				}
				return;
			}
			break;

		case STATE_HELP:
		case STATE_ABOUT:
			currentMenuHandler.pointerDragged(touchX, touchY, touchType);
			break;

		case STATE_ADVERT:
		case STATE_ADVERT2:
			AdMenu.onPointerEvent(touchX, touchY, touchType);
			break;
		}
	}

	/**
	 * Events are ignored while stateCounters[7] is positive. Transitions set it to 2, and each
	 * stepped update lowers it by one.
	 */
	public final void onPointerEvent(int i, int j, int k)
	{

		if (stateCounters[7] > 0)
			return;

		// An action-1 event overwrites a buffered action-0 event. Otherwise a second event is
		// handled directly if no change is queued, and dropped if one is.
		if (!hasPendingTouch || (touchType == 0 && k == 1))
		{
			touchX = i;
			touchY = j;
			touchType = k;
			hasPendingTouch = true;
		} else if (pendingState == 1 && nextScreen == 0)
		{
			queueTouch(i, j, k);
		}

		// Selection is cleared for every action-1 event, whichever branch ran.
		if (k == 1)
		{
			Menu.clearSelection();
			return;
		}
	}

	public final void onKeyEvent(int keyCode2, int i1)
	{

		// Action-2 events are never buffered.
		if (i1 == 2)
			return;

		if (stateCounters[7] > 0)
			return;

		if (!hasPendingKey)
		{
			keyCode = keyCode2;
			keyAction = i1;
			hasPendingKey = true;
			pendingRepeat = false;
		}
		// Example: action 0 for key 53 is buffered, then action 1 for key 53 arrives before
		// update. pendingRepeat becomes true, and update handles the first event and then
		// re-buffers the action-1 event for the next call.
		pendingRepeat |= (keyCode2 == keyCode) && (keyAction == 0) && (i1 == 1);
	}

	/**
	 * Empties both input slots, so events buffered before the call are dropped.
	 */
	public static final void clearKeys()
	{
		hasPendingKey = false;
		hasPendingTouch = false;
		pendingRepeat = false;
	}

	private static final void initMenuHandler()
	{

		currentMenuHandler = GameScreen.getCache();
		// Alt mode is chosen when the handler reports priority 4.
		useAltMode = currentMenuHandler.getPriority() == 4;
	}

	private static final void setupMenuScreen()
	{
		String[] aString = { GameScreen.loadString(123), GameScreen.loadString(124),
				GameScreen.loadString(125), GameScreen.loadString(168) };
		String[] aString2 = { GameScreen.loadString(126), GameScreen.loadString(127),
				GameScreen.loadString(128), GameScreen.loadString(142) };
		// Images are loaded once. The fourth slot stays null.
		if (menuImages == null)
			menuImages = new Image[] { GameScreen.loadImage(65542), GameScreen.loadImage(65543),
					GameScreen.loadImage(65544), null };
		AdMenu.initMenus(aString, null, aString2, menuImages);
	}

	/**
	 * Dispatches platform lifecycle codes. Any non-zero code first restarts PuzzleGame and
	 * refreshes the GameScreen2 size.
	 */
	public final void onStateChange(int i)
	{

		if (i != 0)
		{
			PuzzleGame.onStart();
			GameScreen2.updateScreenSize();
		}

		if (i == 2)
		{
			setPendingState(STATE_SPLASH);
			return;
		}
		// Code 0 clears the loading flags, opens the pause menu if a game is playing and sets the
		// music state to 0.
		if (i == 0)
		{
			GameScreen2.loading = false;
			PuzzleGame.stageBusy = false;
			Menu.clearSelection();
			if (currentState == STATE_PLAY)
				openPauseMenu();
			stateCounters[10] = 0;
			return;
		}

		if (i == 1)
		{
			// Code 1 sets the music state to 1 on menu screens outside the listed ids, so
			// handleScreenInput restarts the music.
			if (currentState == STATE_MENU && currentScreenId != 5 && currentScreenId != 6
					&& currentScreenId != 2 && currentScreenId != 1 && currentScreenId != 4)
			{
				stateCounters[10] = 1;
			}
		} else if (i == 5)
		{
			// Code 5 enters handler state 9. Setting slot 8 to 2 makes update move to the screen
			// in slot 9, which is 3, when the handler finishes.
			setPendingState(9);
			stateCounters[8] = 2;
			stateCounters[9] = 3;
		}
	}

	/**
	 * Re-shows any open dialog with its saved parameters and rebuilds the texts of the active game
	 * once its load step has reached 100.
	 */
	private static final void refreshPanels()
	{
		if (GameScreen2.dialogProgress != 0)
		{
			GameScreen2.dialogProgress = 0;
			GameScreen2.showDialogWithTitle(GameScreen2.dialogIcon, GameScreen2.dialogParams[2],
					GameScreen2.dialogParams[3], GameScreen2.dialogArgs, GameScreen2.dialogParams[4]);
		}

		if (playerMode == 2)
		{
			if (GameScreen2.loadStep >= 100)
				GameScreen2.loadTexts();
		} else if (PuzzleGame.sceneState >= 100)
		{
			PuzzleGame.buildLabels();
		}
	}

	/**
	 * Moves lastFrameTime to now, so time spent loading a screen is not counted as one long frame.
	 */
	public static final void resetFrameTimer()
	{

		GameMidlet.getInstance().initTiming();
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Order matters. Buffered input is handled first, then the queued state, then the queued
	 * screen, so a transition requested by input is applied in the same call.
	 */
	public final void update(int i)
	{
		if (currentState != STATE_PLAY)
			GameMidlet.skipNextCheck();
		if (hasPendingTouch)
		{
			processTouch();
			hasPendingTouch = false;
		}

		if (hasPendingKey)
		{
			handleKeyPress();
			hasPendingKey = false;
			if (pendingRepeat)
				onKeyEvent(keyCode, 1);
		}

		// a pending state of 1 means that no state change is queued
		if (pendingState != 1)
		{
			if (pendingState == STATE_MENU && nextScreen == 3)
				stateCounters[10] = 1;
			stateCounters[7] = 2;
			applyPendingState();
		}

		// If pendingState was just committed as STATE_MENU, the queued screen is also opened in
		// this call.
		if (currentState == STATE_MENU && nextScreen != 0)
		{
			stateCounters[7] = 2;
			advanceScreen();
		}
		currentTime = System.currentTimeMillis();
		int elapsed;
		// Logic steps only after at least 25 ms. For example, 40 ms gives 40 to both values, while
		// 500 ms keeps frameDelta at 500 but passes 200 to the state logic.
		if ((elapsed = (int) (currentTime - lastFrameTime)) >= 25)
		{
			frameDelta = elapsed;
			int j = Math.min(frameDelta, 200);
			lastFrameTime = currentTime;

			if (currentState != STATE_PLAY)
				PuzzleGame.scrollTicks += j;

			switch (currentState)
			{

			case STATE_SPLASH:
				updateSplash();
				break;

			case STATE_MENU:
			case 6:
				screenScrollPositions[currentScreenId] = (byte) screens[currentScreenId].selectedIndex;
				if (screenScrollPositions[currentScreenId] == -1)
					screenScrollPositions[currentScreenId] = 0;
				handleScreenInput();
				break;

			// setPendingState resets the timer, so the first title shows for 3000 ms and the
			// second for 8600 ms before screen 3 opens.
			case STATE_TITLE:
				stateCounters[3] += frameDelta;
				if (stateCounters[3] >= 3000)
					setPendingState(STATE_SECOND_TITLE);
				break;

			case STATE_SECOND_TITLE:
				stateCounters[3] += frameDelta;
				if (stateCounters[3] >= 8600)
					transitionTo(3);
				break;

			case STATE_PLAY:
				if (playerMode == 2)
				{
					GameScreen2.update(j);
				} else
				{
					PuzzleGame.update(j);
				}
				break;

			case STATE_ADVERT:
			case STATE_ADVERT2:
				int k;
				// A non-zero result from AdMenu ends the state. A result of 1 also drops the menu
				// images.
				if ((k = AdMenu.update(j)) != 0)
				{

					if (k == 1)
						menuImages = null;

					AdMenu.initMenus(null, null, null, null);

					transitionTo(3);
				}
				break;

			case STATE_HELP:
			case STATE_ABOUT:
				int i1;
				// A non-zero result ends the handler state, and screen 10 is dropped so it is
				// rebuilt with the alt-mode text. With slot 8 at 5, a result of 3 opens screen 3.
				// Slot 8 at 2 opens the screen in slot 9, and any other slot 8 value is used as
				// the next state.
				if ((i1 = currentMenuHandler.update(j)) != 0)
				{
					useAltMode = (i1 == 4);

					screens[10] = null;

					if (i1 == 3 && stateCounters[8] == 5)
					{
						transitionTo(3);
						break;
					}
					if (stateCounters[8] == 2)
						transitionTo(stateCounters[9]);
					else
						setPendingState(stateCounters[8]);
				}
				break;
			}
			// Lowered once per stepped frame with no lower bound. The input gates only test
			// whether it is above 0.
			stateCounters[7]--;
		}
	}

	/**
	 * Besides queuing the state, it clears commands, resets the title timer and requests the
	 * progress overlay on the next paint.
	 */
	public static final void setPendingState(int i)
	{

		stateCounters[6] = 1;
		GameScreen.clearCommands();
		stateCounters[3] = 0;
		pendingState = i;
	}

	public static final void transitionTo(int i)
	{
		setPendingState(STATE_MENU);
		nextScreen = i;
	}

	/**
	 * When GameScreen2.enabled is set, the call only clears it and does not pause.
	 */
	public static final void openPauseMenu()
	{

		if (GameScreen2.enabled)
		{
			GameScreen2.enabled = false;
			return;
		}
		beginTransition();
		GameScreen2.releaseBuffers();
		// A puzzle move left in mode 11, phase 2 is committed, and the mode is set to 4 before
		// leaving play.
		if (playerMode == 1 && PuzzleGame.gameMode == 11 && PuzzleGame.selectionPhase == 2)
		{
			PuzzleGame.commitMove();
			PuzzleGame.gameMode = 4;
		}
		previousMode = playerMode;
		transitionTo(5);
	}

	/**
	 * Records the return target, opens the queued screen and restores its selection. It also
	 * resets the frame timer so building the menu does not count as a frame.
	 */
	private static final void advanceScreen()
	{
		if (returnScreens[nextScreen] == 0)
			returnScreens[nextScreen] = currentScreenId;
		currentScreenId = nextScreen;
		openScreen(currentScreenId);
		if (currentScreenId == 5 || currentScreenId == 6 || currentScreenId == 4)
			GameScreen.resetPlayer();
		// Reaching the main menu releases the splash images and the language and sound screens.
		if (currentScreenId == 3)
		{
			splashImages = null;
			screens[1] = null;
			screens[2] = null;
		}
		updateHighScoreText();
		if (currentScreenId == 5 && currentState == STATE_HELP && currentMenuHandler != null)
			currentMenuHandler.handleKey(6);
		screens[currentScreenId].open();
		nextScreen = 0;
		resetFrameTimer();
	}

	/**
	 * Runs the setup for the queued state, then commits it and marks the queue empty with 1.
	 */
	private static final void applyPendingState()
	{
		switch (pendingState)
		{

		case STATE_TITLE:
			GameScreen.clearCommands();
			// falls through

		case STATE_SPLASH:
			stateCounters[0] = 0;
			break;

		case STATE_SECOND_TITLE:
			playMusic(65553, 1);
			stateCounters[10] = 2;
			break;

		case STATE_PLAY:
			stateCounters[10] = 1;
			// When resuming a game in progress, the stored position of screen 3 moves back by one.
			// This matches the resume entry (107) that openScreen adds only while slot 5 is
			// non-zero.
			if (stateCounters[5] != 0 && previousMode == 1)
				PuzzleGame.onBack();
			if (stateCounters[5] != 0)
				screenScrollPositions[3]--;
			stateCounters[5] = 0;
			break;

		case 6:
		case STATE_HELP:
		case STATE_ABOUT:
			GameScreen.resetPlayer();
			stateCounters[10] = 1;
			currentMenuHandler.buildScreens();
			break;

		case STATE_ADVERT:
		case STATE_ADVERT2:
			GameScreen.resetPlayer();
			stateCounters[10] = 1;
			setupMenuScreen();
			break;
		}
		currentState = pendingState;
		pendingState = 1;
		resetFrameTimer();
	}

	/**
	 * Choice 102 starts or continues the puzzle game, and any other choice starts GameScreen2 at
	 * stage 45. While a GameScreen2 game is in progress past load step 100, warning screen 21 or
	 * 22 comes first.
	 */
	private static final void handleMenuChoice(int i)
	{

		lastMenuId = i;

		if (stateCounters[5] != 0 && playerMode == 2 && GameScreen2.loadStep >= 100)
		{

			if (GameScreen2.stage != 45)
			{
				transitionTo(21);
				return;
			}

			if (GameScreen2.gameState != 1)
			{
				transitionTo(22);
				return;
			}
		}

		if (i == 102)
		{
			playerMode = 1;

			// A loaded save is kept, and only its mode is reset when it is not in play mode.
			// Without a save, the puzzle state is initialised for a fresh game.
			if (PuzzleGame.saveLoaded)
			{
				if (!PuzzleGame.isPlayMode())
					PuzzleGame.gameMode = 0;
			} else
			{
				PuzzleGame.transitionActive = false;
				PuzzleGame.lastEvent = -1;
				PuzzleGame.scoreValue = 0;
				PuzzleGame.gameMode = 6;

				PuzzleGame.hintStates[8] = 0;
			}

			PuzzleGame.resetState();

			// If the handler accepts key 3, play is entered through handler state 9. Because slot
			// 8 is 5, update later opens screen 3 on result 3 and otherwise queues state 5, which
			// is play.
			if (currentMenuHandler.handleKey(3))
			{
				stateCounters[8] = 5;
				setPendingState(9);
			} else
			{
				setPendingState(STATE_PLAY);
			}

			PuzzleGame.updateCommands();
			return;
		}

		playerMode = 2;
		GameScreen2.stage = 45;
		GameScreen2.restart();

		if (currentMenuHandler.handleKey(3))
		{
			stateCounters[8] = 5;
			setPendingState(9);
			return;
		}

		setPendingState(STATE_PLAY);
	}

	/**
	 * Menu.update returns null or a pair. A first value of 1 means an item was activated with the
	 * id in the second value, and 0 means a command with its code in the second value. Ids from 1
	 * to 22 are screen ids, and ids of 100 and above are actions.
	 */
	private static final void handleScreenInput()
	{

		Menu menu;
		int[] ai = (menu = screens[currentScreenId]).update(frameDelta);

		// Menu music starts once when slot 10 is 1 on the listed screens and no screen is queued.
		// Setting slot 10 to 2 stops it from restarting.
		if (currentState == STATE_MENU && currentScreenId != 2 && currentScreenId != 1
				&& currentScreenId != 5 && currentScreenId != 6
				&& currentScreenId != 7 && currentScreenId != 4 && nextScreen == 0
				&& stateCounters[10] == 1)
		{

			playMusic(65555, -1);
			stateCounters[10] = 2;
		}

		if (ai != null)
		{

			if (ai[0] == 1)
			{

				int k2;
				if ((k2 = ai[1]) > 0 && k2 < 23)
				{

					screenScrollPositions[k2] = 0;
					transitionTo(k2);
				} else if (k2 == 104)
				{
					setPendingState(STATE_ADVERT2);
				} else if (k2 == 109)
				{
					if (currentMenuHandler.handleKey(4))
					{
						stateCounters[8] = 2;
						stateCounters[9] = 3;
						setPendingState(9);
					}
				} else if (k2 == 110)
				{
					GameScreen2.restart();
					setPendingState(STATE_PLAY);
				} else if (k2 == 102)
				{
					handleMenuChoice(102);
				} else if (k2 == 108)
				{
					handleMenuChoice(108);
				} else if (k2 == 107)
				{
					currentMenuHandler.handleKey(7);
					setPendingState(STATE_PLAY);

					if (playerMode == 2)
					{
						GameScreen2.resume();
					} else
					{
						PuzzleGame.onBack();
					}
				} else if (k2 == 106)
				{
					// Id 106 is the sound row from addHelpButtons. Any non-zero play mode restarts
					// the menu track.
					GameScreen.setPlayMode(menu.getValue(2));

					boolean flag;
					if (flag = GameScreen.getPlayMode() != 0)
						GameScreen.resetPlayer();
					if (flag)
						GameScreen.startPlayback(65556, 1);

				} else if (k2 == 100)
				{
					// Id 100 is the first language choice. Because openScreen adds the rows in
					// index order, the selected row equals the language index.
					stateCounters[4] = menu.selectedIndex;
					GameScreen.setLanguage(stateCounters[4]);
					if (isResumable)
						checkActivation();
					GameScreen2.init();
					initCommands();
					showSoundPrompt();

				} else if (k2 == 101)
				{
					stateCounters[4] = menu.selectedIndex;
					GameScreen.setLanguage(stateCounters[4]);
					enterScreen(2, 6);
					if (isResumable)
					{
						boolean flag1 = isFullVersion;
						checkActivation();
						if (flag1 != isFullVersion)
						{
							GameScreen2.init();
						}
					}
					initCommands();
					// Replacing the array discards every cached menu, so all screens are rebuilt
					// in the new language.
					screens = new Menu[23];
					openScreen(7);
					refreshPanels();
				}

			} else if (ai[0] == 0)
			{

				int j1 = ai[1];
				switch (currentScreenId)
				{

				// On the sound prompt, command 2 turns sound on, using mode 3 if it was off. Any
				// other command turns it off.
				case 2:
					if (j1 == 2)
					{
						if (GameScreen.getPlayMode() == 0)
							GameScreen.setPlayMode(3);
					} else
					{
						GameScreen.setPlayMode(0);
					}
					enterScreen(STATE_TITLE, -1);
					break;

				case 3:
					transitionTo(4);
					break;

				// On screens 4 and 17, command 2 marks the midlet as destroyed, and any other
				// command goes back.
				case 4:
				case 17:
					if (j1 == 2)
					{

						getInstance().destroyed = true;
					} else
					{
						transitionTo(returnScreens[currentScreenId]);
					}
					break;

				// Leaving the pause menu marks a game as in progress. It then saves and opens
				// screen 3, which now shows a resume entry.
				case 5:
					currentMenuHandler.handleKey(5);
					stateCounters[5] = 1;
					enterScreen(2, 3);
					break;

				case 6:
					enterScreen(2, returnScreens[currentScreenId]);
					break;

				case 8:
					if (j1 == 2)
					{
						// Slot 2 makes enterScreen start a new session and clear the puzzle save.
						stateCounters[2] = 1;
						enterScreen(2, 3);
					} else
					{
						transitionTo(returnScreens[currentScreenId]);
					}
					break;

				// Confirming a warning clears the in-progress marker and reruns the remembered
				// menu choice.
				case 21:
					if (j1 == 2)
					{
						if (stateCounters[5] != 0)
							screenScrollPositions[3]--;
						stateCounters[5] = 0;
						handleMenuChoice(lastMenuId);
					} else
					{
						transitionTo(returnScreens[currentScreenId]);
					}
					break;

				case 22:
					if (j1 == 2)
					{
						if (stateCounters[5] != 0)
							screenScrollPositions[3]--;
						stateCounters[5] = 0;
						handleMenuChoice(lastMenuId);
					} else
					{
						transitionTo(returnScreens[currentScreenId]);
					}
					break;

				default:
					// Command 5 on any other screen goes back to its return screen.
					if (j1 == 5)
						transitionTo(returnScreens[currentScreenId]);
					break;
				}
			}

		}
		updateAnimations();
	}

	/**
	 * Blocks input for two stepped frames and requests the progress overlay.
	 */
	public static final void beginTransition()
	{

		stateCounters[7] = 2;
		GameScreen.clearCommands();
		stateCounters[6] = 1;
		GameScreen.repaintScreen();
	}

	/**
	 * Does one loading step per stepped frame at counter values 10 to 80, with 0, 30 and 90 doing
	 * nothing. At 100 it opens the language list if no language is known yet, and otherwise opens
	 * the sound prompt.
	 */
	private static final void updateSplash()
	{
		int i;
		if ((i = stateCounters[0]) == 10)
		{
			Sprite.clearCache();
			loadGame();

			if (isResumable && stateCounters[1] != 0)
				checkActivation();
			GameScreen2.init();
			if (isFullVersion)
			{
				GameScreen.setTextRenderer(GameScreen2.boldFont);
			}
			initCommands();
		} else if (i == 20)
		{
			splashImages = (new Image[] { GameScreen.loadImage(65539),
					Sprite.loadImage(131079), GameScreen.loadImage(65538) });
			logoImage = GameScreen.loadImage(65537);
		} else if (i != 30)
		{
			if (i == 40)
			{
				GameScreen2.loadStage(GameScreen.loadResource(65536), 38);
			} else if (i == 50)
			{
				PuzzleGame.loadArrowSprites();
				PuzzleGame.loadGame();
			} else if (i == 60)
			{
				PuzzleGame.loadImages();
				GameScreen2.createBuffers(false);
			} else if (i == 70)
			{
				initMenuHandler();
			} else if (i == 80)
			{
				backgroundImage = Sprite.loadImage(524291);
			}
		}

		stateCounters[0] += 10;

		if (stateCounters[0] == 100)
		{
			if (stateCounters[1] == 0)
			{
				transitionTo(1);
			} else
			{
				showSoundPrompt();
			}
		}
	}

	/**
	 * If the handler accepts key 2, handler state 9 runs first and returns to screen 2 through
	 * slots 8 and 9.
	 */
	private static final void showSoundPrompt()
	{

		if (currentMenuHandler.handleKey(2))
		{
			setPendingState(9);
			stateCounters[8] = 2;
			stateCounters[9] = 2;
			return;
		}

		transitionTo(2);
	}

	/**
	 * Saves everything and then writes pendingState and nextScreen directly. beginTransition has
	 * already cleared commands and requested the overlay.
	 */
	public static final void enterScreen(int state, int screen)
	{

		boolean flag = !useAltMode;

		GameScreen2.dialogCloseTimer = 0;
		beginTransition();

		if (!secretUnlocked)
			if (flag)
			{
				updateHighScores();
			}

		// Slot 2 starts a new session. The session id is incremented, so later scores get fresh
		// table entries.
		if (stateCounters[2] == 1)
		{
			gameSessionId++;
			PuzzleGame.resetSave();
			GameScreen2.started = false;

			if (stateCounters[5] != 0)
				screenScrollPositions[3]--;
			stateCounters[2] = 0;
			stateCounters[5] = 0;
		}

		// The puzzle save is written only when not in alt mode, and writing is turned back on
		// afterwards.
		GameScreen.setRecordWritable(flag);
		PuzzleGame.saveGame();
		GameScreen.setRecordWritable(true);

		saveGame();

		resetFrameTimer();

		pendingState = state;
		nextScreen = screen;
	}

	private static final void updateAnimations()
	{
		int i = GameScreen.getPlayMode();
		// Any non-zero play mode becomes 1, so the sound rows of the pause and settings screens
		// show on or off.
		int j = Math.min(i, 1);
		// only screens 6 and 5 are animated
		int k = 6;
		int count = 2;
		while (--count >= 0)
		{
			if (screens[k] != null)
				screens[k].setValue(2, j);
			k = 5;
		}
	}

	/**
	 * The field order must match loadGame exactly. write(int) stores only the low byte, so play
	 * mode and language must fit 0 to 255, and loadGame reads them back with readUnsignedByte.
	 * Loops run from the highest index down to 0 on both sides.
	 */
	private static final void saveGame()
	{

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try
		{

			dataOutputStream.writeBoolean(GameScreen2.started);
			dataOutputStream.write(GameScreen.getPlayMode());
			dataOutputStream.write(stateCounters[4]);
			dataOutputStream.writeInt(gameSessionId);
			for (int i = 5; --i >= 0;)
			{
				dataOutputStream.writeInt(highScoreSessions[i]);
				dataOutputStream.writeInt(highScoreTable[0][i]);
				dataOutputStream.writeInt(highScoreTable[1][i]);
			}

			for (int i = 13; --i >= 0;)
				dataOutputStream.writeByte(PuzzleGame.hintStates[i]);

			dataOutputStream.close();
		} catch (Exception _ex)
		{
		}
		GameScreen.saveRecord("s", byteArrayOutputStream.toByteArray());
	}

	/**
	 * Does nothing when the play mode is 0. An id of -1 stops playback. The method always returns
	 * true.
	 */
	public static final boolean playMusic(int id, int loopCount)
	{

		if (GameScreen.getPlayMode() != 0)
		{

			if (id == -1)
			{
				GameScreen.resetPlayer();
			} else
			{
				GameScreen.startPlayback(id, loopCount);
				GameScreen.clearResourceCache();
			}
		}

		return true;
	}

	/**
	 * A puzzle total above the fifth entry either raises this session's existing entry or replaces
	 * the fifth entry with a new one. A final score above the fifth entry replaces it. Both rows
	 * are then bubble-sorted in descending order. Example: row 1 is 50,40,30,20,10, the session is
	 * absent and the total is 25, so the row becomes 50,40,30,25,20.
	 */
	private static final void updateHighScores()
	{

		int i = PuzzleGame.getTotalValue();
		int j = GameScreen2.getFinalScore();
		int[] ai = highScoreTable[1];
		int[] ai1 = highScoreTable[0];

		if (i > ai[4])
		{
			boolean flag = false;
			for (int i1 = 5; --i1 >= 0;)
				if (highScoreSessions[i1] == gameSessionId)
				{
					flag = true;
					if (i > ai[i1])
						ai[i1] = i;
				}

			if (!flag)
			{
				highScoreSessions[4] = gameSessionId;
				ai[4] = i;
			}
		}
		if (j > ai1[4])
			ai1[4] = j;
		for (int j1 = 0; j1 < 4; j1++)
		{
			for (int k1 = 0; k1 < 4 - j1; k1++)
			{
				if (ai[k1 + 1] > ai[k1])
				{
					int i2;
					// XOR swap, where i2 ends up holding the old ai[k1+1]. With 3 and 9, the slot
					// becomes 10, the next slot becomes 9^10=3, and then the slot becomes 10^3=9.
					ai[k1] = (i2 = ai[k1]) ^ (i2 = ai[k1 + 1]);
					ai[k1 + 1] = i2 ^ ai[k1];
					ai[k1] ^= ai[k1 + 1];
					// Session ids move with row 1, so updates stay matched to their entry.
					i2 = highScoreSessions[k1];
					highScoreSessions[k1] = highScoreSessions[k1 + 1];
					highScoreSessions[k1 + 1] = i2;
				}
				if (ai1[k1 + 1] > ai1[k1])
				{
					int j2;
					ai1[k1] = (j2 = ai1[k1]) ^ (j2 = ai1[k1 + 1]);
					ai1[k1 + 1] = j2 ^ ai1[k1];
					ai1[k1] ^= ai1[k1 + 1];
				}
			}

		}

	}

	/**
	 * Defaults are set before reading, so with no record the mode is 3, the session is 1 and the
	 * language comes from GameScreen. Slot 1 is set, which skips the language list, when string 7
	 * exists, when only one language is listed, or when the record yields a play mode. If reading
	 * fails, the values read before the failure are kept.
	 */
	private static final void loadGame()
	{

		DataInputStream dataInputStream;
		byte[] abyte0 = GameScreen.readRecord("s");

		GameScreen.setPlayMode(3);
		gameSessionId = 1;
		stateCounters[4] = GameScreen.getLanguage();
		stateCounters[1] = 0;

		if (GameScreen.getString(7) != null || GameScreen.getLanguageInfo().length == 1)
			stateCounters[1] = 1;

		if (abyte0 == null)
			return;

		try
		{

			dataInputStream = new DataInputStream(new ByteArrayInputStream(abyte0));

			GameScreen2.started = dataInputStream.readBoolean();
			GameScreen.setPlayMode(dataInputStream.readUnsignedByte());
			stateCounters[1] = 1;
			stateCounters[4] = dataInputStream.readUnsignedByte();
			GameScreen.setLanguage(stateCounters[4]);
			gameSessionId = dataInputStream.readInt();

			for (int i = 5; --i >= 0;)
			{
				highScoreSessions[i] = dataInputStream.readInt();
				highScoreTable[0][i] = dataInputStream.readInt();
				highScoreTable[1][i] = dataInputStream.readInt();
			}

			for (int i = 13; --i >= 0;)
				PuzzleGame.hintStates[i] = dataInputStream.readByte();

			dataInputStream.close();
		} catch (Exception _ex)
		{
		}
	}

	/**
	 * Fills the background and tiles backgroundImage over the game area. When flag is true it also
	 * draws the logo at the centre, since anchor 3 is HCENTER|VCENTER.
	 */
	public static final void paint(Graphics graphics, boolean flag)
	{
		int height = GameScreen.getGameAreaHeight();
		int width = GameScreen.getScreenWidth();
		Menu.fillBackground(graphics, 0, 0xd09a34, 0x66390d, 1);
		GameScreen2.tileImage(graphics, backgroundImage, 0, 0, width, height);

		if (flag)
			graphics.drawImage(logoImage, width >> 1, height >> 1, 3);
	}

	public final void paint(Graphics graphics)
	{
		int i = GameScreen.getScreenWidth();
		int j = GameScreen.getGameAreaHeight();

		switch (currentState)
		{

		case STATE_SPLASH:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, i, j);
			Menu.drawProgressBar(graphics, stateCounters[0], true);
			break;

		case STATE_MENU:
		case 6:
			// The menu is drawn at the bottom starting at y = j - l. The logo sits in the middle
			// of the space above it, and since subtraction binds tighter than the shift, a j of
			// 320 and an l of 200 give y 60.
			int k = screens[currentScreenId].height;
			int l = k + GameScreen.getDefaultIndex();

			if (currentScreenId != 1 && currentScreenId != 2)
			{
				PuzzleGame.render(graphics);

				if (currentScreenId == 3)
					graphics.drawImage(logoImage, i >> 1, j - l >> 1, 3);
			} else
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, i, j);
			}

			screens[currentScreenId].paint(graphics, 0, j - l);
			break;

		case STATE_TITLE:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, i, j);
			graphics.drawImage(splashImages[0], i >> 1, j >> 1, 3);
			break;

		case STATE_SECOND_TITLE:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, i, j);
			graphics.drawImage(splashImages[2], i >> 1, j >> 1, 3);
			break;

		case STATE_PLAY:
			if (playerMode == 2)
			{
				GameScreen2.draw(graphics);
			} else
			{
				PuzzleGame.renderFrame(graphics);
			}
			break;

		case STATE_ADVERT:
		case STATE_ADVERT2:
			paint(graphics, false);

			AdMenu.paint(graphics);
			break;

		case STATE_HELP:
		case STATE_ABOUT:
			if (!skipBackground)
			{
				paint(graphics, false);

				currentMenuHandler.paint(graphics);
			}
			break;
		}

		// The overlay is drawn once, never over the splash, and its request is cleared after each
		// paint.
		if (stateCounters[6] == 1)
		{
			if (currentState != STATE_SPLASH)
			{
				graphics.setClip(0, 0, i, j);
				Menu.drawProgressBar(graphics, 50, false);
			}
			stateCounters[6] = 0;
		}
	}

	private static final void initCommands()
	{

		// The image is loaded only once across language changes.
		if (titleImage == null)
			titleImage = Sprite.loadImage(131075);

		GameScreen.addCommand(3, 148, 1);
		GameScreen.addCommand(4, 149, 1);
		GameScreen.addCommand(8, 150, 4);
		GameScreen.addCommand(10, 151, 2);
		GameScreen.addCommand(21, 152, 0);
		GameScreen.addCommand(13, 162, 2);
		GameScreen.addCommand(1, 153, 0);
		GameScreen.addCommand(0, 154, 0);
		GameScreen.addCommand(2, 155, 0);
		GameScreen.addCommand(5, 156, 2);
		GameScreen.addCommand(6, 157, 3);
		GameScreen.addCommand(7, 158, 2);
		GameScreen.addCommand(9, 159, 2);
		GameScreen.addCommand(11, 160, 2);
		GameScreen.addCommand(14, 163, 0);
		GameScreen.addCommand(22, 164, 0);
		GameScreen.addCommand(23, 165, 0);
		GameScreen.addCommand(25, 166, 2);
		GameScreen.addCommand(12, 161, 0);
	}

	/**
	 * Builds a screen when its slot is null, and always rebuilds screens 5 and 3 because their
	 * entries depend on playerMode, slot 5 and the handler title. The menu height is the game area
	 * minus the default index, and screen 3 is a further 8 pixels shorter than the logo height.
	 */
	private static final void openScreen(int i)
	{

		int j = GameScreen.getGameAreaHeight();
		int k = j - GameScreen.getDefaultIndex();

		if (screens[i] == null || i == 5 || i == 3)
		{

			GameMidlet.skipNextCheck();

			Menu menu = new Menu();

			if (i == 3)
			{
				menu.setLayout(0, 10, 0);
				menu.setCursor(0, 0);
				menu.setCursor(6, 1);

				int k1 = 0;

				String s2;
				if ((s2 = currentMenuHandler.getTitle()) != null)
				{
					k1++;
					menu.addButton(0, 0, s2, sprite(65558), 109);
				}

				if (stateCounters[5] != 0)
				{
					menu.addButton(k1, 0, GameScreen.loadString(5), sprite(65560), 107);

					// Only the first build after slot 5 becomes 1 moves the selection onto the
					// resume entry. The increment then stops later builds from doing so.
					if (stateCounters[5]++ == 1)
						screenScrollPositions[3] = (byte) k1;
					k1++;
				}

				menu.addButton(k1++, 0, GameScreen.loadString(4), sprite(65562), 108);
				menu.addButton(k1++, 0, GameScreen.loadString(3), sprite(65564), 102);
				menu.addButton(k1++, 0, GameScreen.loadString(6), sprite(65566), 14);
				menu.addButton(k1++, 0, GameScreen.loadString(9), sprite(65568), 6);

				if (GameScreen.getString(5) != null)
					menu.addButton(k1++, 0, GameScreen.loadString(168), sprite(65558), 104);

				GameScreen.getString(5);

				menu.addButton(k1++, 0, GameScreen.loadString(12), sprite(65570), 9);

				menu.addButton(k1, 0, GameScreen.loadString(10), sprite(65572), 10);
				k -= logoImage.getHeight() + 8;
			} else
			if (i == 1)
			{
				String[][] s;
				menu.setLayout(0, (s = GameScreen.getLanguageInfo()).length, 3);

				menu.setCursor(0, 0);
				int k2 = s.length;
				
				
				// Rows are filled from the last index down, one per language, at row index equal
				// to the language index.
				while (--k2 >= 0)
				{ 
					menu.addEntry(k2, 0, s[k2][0], null, 100);
				}
				
				menu.setFont(GameScreen2.plainFont);
				menu.backgroundColor = 0x90c0d6;
			} else
				if (i == 2)
				{
					menu.setLayout(1, 2, 3);
					menu.setCursor(2, 0);
					menu.setCursor(7, 1);
					menu.addEntry(0, 1, "\\n", new Image[] { splashImages[1], splashImages[1],
							splashImages[1] }, -1);
					menu.addEntry(1, 1, GameScreen.loadString(147), null, -1);
					menu.setFont(GameScreen2.plainFont);
				} else
					if (i == 4)
					{
						menu.setLayout(1, 1, 3);
						menu.addTitle(GameScreen.loadString(13), null, 1);
						menu.setCursor(2, 0);
						menu.setCursor(7, 1);
						menu.addEntry(0, 1, GameScreen.loadString(22), null, -1);
					} else
						if (i == 21)
						{
							menu.setLayout(1, 1, 3);
							menu.addTitle(GameScreen.loadString(139), null, 1);
							menu.setCursor(2, 0);
							menu.setCursor(7, 1);
							menu.addEntry(0, 1, GameScreen.loadString(140), null, -1);
						} else
							if (i == 22)
							{
								menu.setLayout(1, 1, 3);
								menu.addTitle(GameScreen.loadString(139), null, 1);
								menu.setCursor(2, 0);
								menu.setCursor(7, 1);
								menu.addEntry(0, 1, GameScreen.loadString(141), null, -1);
							} else
								if (i == 5)
								{
									menu.setLayout(0, 4, 0);
									menu.addTitle(GameScreen.loadString(14), null, 1);
									menu.setCursor(0, 0);
									menu.setCursor(13, 1);
									menu.addButton(0, 0, GameScreen.loadString(16), sprite(65560), 107);

									if (playerMode == 2)
									{
										menu.addButton(1, 0, GameScreen.loadString(23), sprite(131077), 110);
									}
									addHelpButtons(menu);
									screenScrollPositions[5] = 0;
								} else
									if (i == 6)
									{
										menu.setLayout(0, 5, 0);
										menu.addTitle(GameScreen.loadString(9), null, 1);
										menu.setCursor(0, 0);
										menu.setCursor(5, 1);
										menu.addButton(0, 0, GameScreen.loadString(15), sprite(131083), 8);
										addHelpButtons(menu);

										if (GameScreen.getLanguageInfo().length > 1)
											menu.addButton(3, 0, GameScreen.loadString(11), sprite(131087), 7);
									} else
										if (i == 7)
										{
											String[][] s1;
											menu.setLayout(0, (s1 = GameScreen.getLanguageInfo()).length, 3);

											menu.addTitle(GameScreen.loadString(11), null, 1);
											menu.setCursor(0, 0);
											menu.setCursor(5, 1);

											int l2 = s1.length;
											while (--l2 >= 0)
												menu.addEntry(l2, 0, s1[l2][0], null, 101);

											if (isResumable)
												menu.setFont(GameScreen2.plainFont);
										} else
											if (i == 8)
											{
												menu.setLayout(1, 1, 3);
												menu.addTitle(GameScreen.loadString(15), null, 1);
												menu.setCursor(2, 0);
												menu.setCursor(7, 1);
												menu.addEntry(0, 1, GameScreen.loadString(17), null, -1);
											} else
												if (i == 9)
												{
													menu.setLayout(0, 4, 0);
													menu.addTitle(GameScreen.loadString(12), null, 1);
													menu.setCursor(0, 0);
													menu.setCursor(5, 1);
													menu.addButton(0, 0, GameScreen.loadString(24), sprite(65570), 11);
													menu.addButton(1, 0, GameScreen.loadString(26), sprite(65570), 12);
													menu.addButton(2, 0, GameScreen.loadString(28), sprite(65570), 13);
													menu.addButton(3, 0, GameScreen.loadString(30), sprite(65570), 19);
												} else
													if (i == 10)
													{
														if (useAltMode)
														{
															menu = createMenu(10, 19);
														} else
														{
															menu = createMenu(10, 18);
														}
														menu.addEntry(1, 1, GameScreen.loadString(20), null, -1);
													} else
														if (i == 11)
														{
															menu = createMenu(24, 25);
														} else
															if (i == 12)
															{
																menu = createMenu(26, 27);
															} else
																if (i == 19)
																{
																	menu.setLayout(1, 1, 0);
																	menu.addTitle(GameScreen.loadString(30), null, 1);
																	String[] as1;
																	int i3 = (as1 = new String[7]).length;
																	// Seven values are taken from maxScores starting at
																	// index 38, each divided by 768, and filled into
																	// string 31. For example, 1536 gives 2.
																	while (--i3 >= 0)
																		as1[i3] = Integer.toString(GameScreen2.maxScores[38 + i3] / 768);

																	menu.addEntry(0, 1, GameScreen.fillPlaceholders(GameScreen
																			.loadString(31), as1), null, -1);
																	menu.setCursor(5, 1);
																} else
																	if (i == 13)
																	{
																		menu = createMenu(28, 29);
																	} else
																		if (i == 20)
																		{
																			menu = createMenu(40, 40);
																		} else
																			if (i == 14)
																			{
																				menu.setLayout(0, 2, 0);
																				menu.addTitle(GameScreen.loadString(6), null, 1);

																				menu.addEntry(0, 0, GameScreen.loadString(7), null, 15);
																				menu.addEntry(1, 0, GameScreen.loadString(8),
																						null, 16);
																				menu.setCursor(0, 0);
																				menu.setCursor(5, 1);
																			} else
																				if (i == 15)
																				{
																					menu.setLayout(1, 5, 0);
																					menu.addTitle(GameScreen.loadString(7), null, 1);
																					menu.setCursor(5, 1);
																				} else
																				{
																					menu.setLayout(1, 5, 0);
																					menu.addTitle(GameScreen.loadString(8), null, 1);
																					menu.setCursor(5, 1);
																				}

			menu.setSize(GameScreen.getScreenWidth(), k);
			screens[i] = menu;
		}

		// A negative stored position is clamped to 0 before it is applied.
		screenScrollPositions[i] = (byte) Math.max(screenScrollPositions[i], 0);
		screens[i].setScroll(screenScrollPositions[i]);
		updateAnimations();

	}

	/**
	 * Adds five ranked rows to high-score screen 15, which shows row 0, or screen 16, which shows
	 * row 1. It then re-sizes the menu to the game area.
	 */
	private static final void updateHighScoreText()
	{

		if (currentScreenId != 15 && currentScreenId != 16)
			return;

		int[] ai = highScoreTable[1];
		if (currentScreenId == 15)
			ai = highScoreTable[0];

		String s = GameScreen.loadString(32);

		for (int i = 5; --i >= 0;)
			screens[currentScreenId].addEntry(i, 1, GameScreen.fillPlaceholders(s, new String[] {
					Integer.toString(i + 1), Integer.toString(ai[i]) }), null, -1);

		int j = GameScreen.getGameAreaHeight();
		int k = j - GameScreen.getDefaultIndex();
		screens[currentScreenId].setSize(GameScreen.getScreenWidth(), k);
	}

	/**
	 * Builds a plain menu with a title string and one text entry, both looked up by string id.
	 */
	private static final Menu createMenu(int i, int j)
	{

		Menu menu = new Menu();
		menu.setLayout(1, 3, 0);
		menu.addTitle(GameScreen.loadString(i), null, 1);
		menu.addEntry(0, 1, GameScreen.loadString(j), null, -1);
		menu.setCursor(5, 1);
		return menu;
	}

	/**
	 * Sprites are cached by id for the life of the class. Each is built from three frames with the
	 * same id.
	 */
	public static final Sprite sprite(int i)
	{

		if (imageCache == null)
			imageCache = new Hashtable();
		Integer integer = new Integer(i);
		Sprite sprite;
		if ((sprite = (Sprite) imageCache.get(integer)) == null)
		{
			sprite = new Sprite(Sprite.loadFrameDataSet(new int[] { i, i, i }), false);
			imageCache.put(integer, sprite);
		}
		return sprite;
	}

	private static final void addHelpButtons(Menu menu)
	{

		// The row uses action 106 with two option strings, and handleScreenInput reads it back
		// through getValue(2).
		String[] s = { GameScreen.loadString(144), GameScreen.loadString(145) };
		sprite(131085);
		menu.addButtonRow(2, GameScreen.loadString(146), sprite(131073), s, null, 106);
	}

}
