package game.racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameCanvas
		extends Canvas {
	private static int worldIndex;
	private static int[] mapWidths = new int[] { 4 };
	private static int[] mapHeights = new int[] { 4 };
	private static int[] mapPixelWidth = new int[] { mapWidths[0] << 9 };
	private static int[] mapPixelHeight = new int[] { mapHeights[0] << 9 };
	private static int[] camMaxX = new int[] { mapPixelWidth[0] - 240 << 16 };
	private static int[] camMaxY = new int[] { mapPixelHeight[0] - 240 << 16 };
	private static int arcHeight;
	private static int arcWidth;
	private static int arcX;
	private static int arcMaxWidth = 65;
	private static int arcStep = 5;
	private static byte gameState;
	private static byte menuState;
	private static boolean assetsBusy;
	public static byte phase;
	private int[] keyBuffer = new int[2];
	private int[] keyStates = new int[2];
	private static int[][] frames = new int[2][];
	private static int[] backBuffer;
	private static Image bgImage;
	private static int hudX;
	private static int hudY;
	private static int bufferRows;
	private static Image logoImage;
	private static long startTime;
	private static int frameTick;
	private static int colorBlack = -16777216;
	private static int bufferRowWidth = 126;
	private static String[] messages;
	private static Image backgroundImage;
	private int attempts;
	private boolean cinematicDone;
	private int cinematicId;
	public static KeyBuffer keypadMap = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	private static boolean levelStarted;
	private static Sprite obstacleSprites;
	private static int characterCount;
	private static String pendingText;
	public static byte drawPhase;
	private static byte dirFlagA;
	private static byte dirFlagB;
	private static int moveCounter;
	private static Sprite gearSprite;
	public static int[] cameraPos;
	private static short[] cellIndices;
	private static short[][] tileLayers;
	private static byte[][] objectData;
	private static int loadStep;
	private static int flagCounterB;
	private static boolean loading;
	public static short[][] shortTables;
	private static long lastTickTime;
	private static int currentLevelIdx;
	private static int currentNode;
	public static final int[] levelTypes;
	private static int[] bonusTargets;
	private static int[] gateTargets;
	private static int[] scoreTable;
	private static int[] bonuses;
	private static int[] itemCounts;
	public static int bestLevel;
	private static int bestScore;
	private int score = 0;
	private int bonus = 0;
	private int countdown = 0;
	private static int bonusState;
	private static int passedGates;
	private static int bonusCount;
	private static int focusIndex;
	private static int[] levelWorlds;
	private static int dragOffset;
	private static int[] fadeBuffer;
	private static int[] cameraHistory;
	private static int rivalSteer;
	private static int lastTrack;
	private static int heading;
	private static int initialHeading;
	private static int headingDelta;
	private static boolean bonusShown;
	private static int[] stageRewards;
	private static int driveMode;
	private static int objectCount;
	private boolean drawn = false;
	private int autoMode;
	private int lastKey = -1;
	private long keyHoldTime;
	private static long elapsedTime;
	public static long frameTime;
	private static long pauseTime;
	private int activeSequence;
	private int courseFrame = 0;
	private int drawW = 0;
	private int currentSequenceValue = 0;
	private int changeCount = 0;
	private boolean abort = false;
	private static int ammoA;
	private static int ammoB;
	private static int ammoC;
	private static int ammoD;
	private static int ammoE;
	private int cheatStep = 0;
	private int activeCheat = -1;
	private boolean[] cheatUnlocked = { false, false, false, false };
	private char[][] cheatSequences = { { '1', '3', '1', '3', '1' }, { '2', '2', '2', '2', '2' },
			{ '7', '7', '9', '9' }, { '3', '1', '7', '9' } };
	public static boolean globalFlag;
	public static int globalValue;
	public static int globalLimit;

	private void update() {
		pauseTime = frameTime;
		frameTime += 80L;
		elapsedTime += 80L;
		if (keypadMap != null) {
			while (keypadMap.hasKeys) {
				char key = keypadMap.readKey();
				switch (keypadMap.lastKind) {
				case 0: {
					// cheat code detection
					for (int i = 0; i < this.cheatSequences.length && this.activeCheat == -1; ++i) {
						if (!this.cheatUnlocked[i] && key == this.cheatSequences[i][0]) {
							this.activeCheat = i;
							this.cheatStep = 0;
						}
					}
					if (this.activeCheat != -1 && key == this.cheatSequences[this.activeCheat][this.cheatStep]) {
						++this.cheatStep;
						if (this.cheatStep == this.cheatSequences[this.activeCheat].length) {
							this.cheatUnlocked[this.activeCheat] = true;
							this.activeCheat = -1;
						}
					} else {
						this.activeCheat = -1;
					}
					switch (gameState) {
					case 0:
						frameTick = 8;
						break;
					case 1:
						this.lastKey = -1;
						this.handleKey(key);
						break;
					case 2:
						if (phase != 1 && phase != 4 && key != '\u0001' && key != '5' && key != '\u0002'
								&& key != '\0') {
							break;
						}
						if (phase == 4) {
							this.handleKey(key);
							break;
						}
						switch (key) {
						case '\0':
							if (dirFlagB == 2) {
								dirFlagB = 0;
								drawPhase = 0;
							}
							break;
						case '\u0001':
							if (dirFlagB == 2) {
								if (this.activeSequence != -1
										&& this.courseFrame < TransitionTables.transitionTable[this.activeSequence].length) {
									dirFlagB = 0;
									drawPhase = 0;
									this.setCourse(-1);
								}
								break;
							}
							if (phase == 1) {
								switchScreen((byte) 4);
								this.setState((byte) 8, (byte) 1);
								elapsedTime = 0L;
							}
							break;
						case '\u0002':
						case '5':
							if (dirFlagB == 2) {
								dirFlagB = 0;
								drawPhase = 0;
								break;
							}
							if (phase == 1 && dirFlagB == 0) {
								if (driveMode == 0) {
									CarController.getInstance().setMode(4);
								} else if (driveMode == 1) {
									driveMode = 0;
									CarController.getInstance().setMode(1);
								}
							}
							break;
						case '\u0003':
						case '4':
							if (phase == 1 && driveMode == 0) {
								CarController.getInstance().setSteer(10, -1);
							}
							break;
						case '\u0004':
						case '6':
							if (phase == 1 && driveMode == 0) {
								CarController.getInstance().setSteer(10, 1);
							}
							break;
						case '0':
							if (phase == 1 && driveMode == 0) {
								CarController.getInstance().setMode(3);
							}
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							if (worldIndex != levelWorlds[bestLevel]) {
								freeMapData();
								this.loadWorld(levelWorlds[bestLevel]);
							}
							this.startSelectedLevel();
							break;
						case '\u0001':
							if (bestLevel < 8) {
								saveRecord();
							}
							enterState((byte) 1);
							this.unloadLevel();
							this.startLevel2();
							this.setState((byte) 0, (byte) 17);
							if (this.insertScore()) {
								this.setState((byte) 100, (byte) 4);
							}
							bestLevel = 0;
							bestScore = 0;
							saveRecord();
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							if (++bestLevel < 8) {
								saveRecord();
								if (Mid.unlockedLevel < bestLevel) {
									Mid.unlockedLevel++;
									Mid.saveSettings();
								}
								this.unloadLevel();
								this.beginLevel();
								break;
							}
							this.unloadLevel();
							enterState((byte) 1);
							this.playCinematic(1);
							this.setState((byte) 0, (byte) 17);
							break;
						case '\u0001':
							if (bestLevel < 7) {
								bestLevel++;
								saveRecord();
								enterState((byte) 1);
								this.unloadLevel();
								this.startLevel2();
								this.setState((byte) 0, (byte) 17);
							}
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							enterState((byte) 1);
							unloadCover();
							this.startLevel2();
							this.setState((byte) 0, (byte) 17);
							break;
						default:
							break;
						}
						// falls through to the skip handling
					case 6:
						if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001' && this.attempts < 2) {
							if (key == '\u0001') {
								this.attempts = 3;
							}
							this.cinematicDone = true;
						}
						break;
					default:
						break;
					}
					keypadMap.lastKind = -100;
					break;
				}
				case 1: {
					switch (gameState) {
					case 1:
						this.lastKey = -1;
						break;
					case 2:
						if (phase == 1 && driveMode == 0) {
							switch (key) {
							case '\0':
							case '\u0002':
							case '5':
								CarController.getInstance().setMode(1);
								break;
							case '\u0003':
							case '\u0004':
							case '4':
							case '6':
								CarController.getInstance().setSteer(0, 0);
								break;
							case '0':
								CarController.getInstance().setSteer(0, 0);
								CarController.getInstance().setMode(1);
								break;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}
					keypadMap.lastKind = -100;
					break;
				}
				default:
					break;
				}
			}
		}
		switch (gameState) {
		case 0: {
			switch (frameTick) {
			case 0: {
				loading = true;
				flagCounterB = 2;
				loadStep = 0;
				this.repaintNow();
				bgImage = ResourceLoader.getInstance().loadImage("zed.png");
				bufferRows = bgImage.getHeight();
				hudX = 120 - (bufferRowWidth >> 1);
				hudY = 150 - (bufferRows >> 1);
				logoImage = ResourceLoader.getInstance().loadImage("illion.png");
				this.repaintNow();
				loading = false;
				backBuffer = new int[bufferRows * bufferRowWidth];
				fillRowBuffer(colorBlack);
				frames[0] = new int[4900];
				frames[1] = new int[4900];
				this.keyBuffer[0] = 4;
				this.keyBuffer[1] = 4;
				markStartTime();
				break;
			}
			case 1: {
				if (this.drawn && frameTime - startTime < 1000L) {
					int alpha;
					if ((alpha = (int) (255L * (frameTime - startTime) / 1000L)) > 255) {
						alpha = 255;
					}
					fillRowBuffer(255 - alpha << 24 | colorBlack & 16777215);
					break;
				}
				if (!this.drawn || frameTime - startTime <= 1000L)
					break;
				markStartTime();
				break;
			}
			case 2: {
				if (this.drawn && frameTime - startTime > 100L) {
					markStartTime();
				}
				break;
			}
			case 3: {
				if (this.drawn && frameTime - startTime < 550L) {
					if (this.drawn && frameTime - startTime < 400L) {
						this.keyBuffer[0] = (int) (230L * (frameTime - startTime) / 400L) + 4;
						if (frameTime - startTime > 150L) {
							this.keyStates[0] = (int) (240L * (frameTime - startTime - 150L) / 250L) + 4;
						} else {
							buildPulseFrame(0, frameTime);
						}
					}
					if (this.drawn && frameTime - startTime > 150L) {
						this.keyBuffer[1] = (int) (230L * (frameTime - startTime - 150L) / 400L) + 4;
						if (frameTime - 150L - startTime > 150L) {
							this.keyStates[1] = (int) (240L * (frameTime - startTime - 150L - 150L) / 250L) + 4;
							break;
						}
						buildPulseFrame(1, frameTime - 150L);
						break;
					}
					break;
				}
				if (!this.drawn || frameTime - startTime <= 400L)
					break;
				markStartTime();
				break;
			}
			case 4: {
				if (this.drawn && frameTime - startTime > 1000L) {
					markStartTime();
				}
				break;
			}
			case 5: {
				if (this.drawn && frameTime - startTime < 100L) {
					int alpha;
					if ((alpha = (int) (255L * (frameTime - startTime) / 100L)) > 255) {
						alpha = 255;
					}
					fillRowBuffer(alpha << 24 | colorBlack & 16777215);
					break;
				}
				if (!this.drawn || frameTime - startTime <= 100L)
					break;
				markStartTime();
				break;
			}
			case 6: {
				if (!this.drawn || frameTime - startTime <= 1000L)
					break;
				markStartTime();
				break;
			}
			case 7: {
				if (!this.drawn || frameTime - startTime <= 3000L)
					break;
				markStartTime();
				break;
			}
			case 8: {
				backgroundImage = null;
				bgImage = null;
				logoImage = null;
				System.gc();
				if (Mid.countryIndex != -1) {
					loadLanguage(Mid.countryIndex);
					this.loadCover();
					enterState((byte) 5);
					break;
				}
				Mid.countryIndex = 0;
				loadLanguage(0);
				this.startLevel2();
				this.setState((byte) 3, (byte) 1);
				gameState = 1;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1: {
			if (frameTime >= 60000L || this.lastKey == -1)
				break;
			if (this.autoMode == 0 && frameTime - this.keyHoldTime > 400L || this.autoMode == 1) {
				this.handleKeyScroll(this.lastKey);
			}
			this.computeVisibleRange();
			break;
		}
		case 2: {
			if (tileLayers == null)
				break;
			if (this.activeSequence != -1 && dirFlagB == 0) {
				if (this.courseFrame == TransitionTables.transitionTable[this.activeSequence].length) {
					this.setCourse(-1);
				} else {
					this.drawW = this.currentSequenceValue;
					this.currentSequenceValue = TransitionTables.transitionTable[this.activeSequence][this.courseFrame][0];
					if (this.currentSequenceValue != this.drawW) {
						++this.changeCount;
					}
					byte side = (byte) (this.changeCount % 2);
					String text = messages[TransitionTables.transitionTable[this.activeSequence][this.courseFrame][1]];
					characterCount = this.currentSequenceValue;
					pendingText = text;
					drawPhase = (byte) 1;
					dirFlagB = (byte) 1;
					moveCounter = 10;
					dirFlagA = side;
					++this.courseFrame;
				}
			}
			if (dirFlagB != 0 && phase != 4) {
				--moveCounter;
				if (moveCounter == 0) {
					if (dirFlagB == 1) {
						dirFlagB = (byte) 2;
						moveCounter = 100;
					} else if (dirFlagB == 2) {
						dirFlagB = (byte) 0;
						drawPhase = (byte) 0;
					}
				}
			}
			switch (phase) {
			case 0: {
				if (drawPhase == 0) {
					--this.countdown;
				}
				if (this.countdown == 16) {
					this.bonus = bonuses[bestLevel];
					switchScreen((byte) 1);
					CarController.getInstance().setMode(1);
				}
				if (this.countdown == 75 && drawPhase == 0) {
					this.setCourse(TransitionTables.startOffsets[bestLevel]);
					break;
				}
			}
			case 1: {
				if (this.cheatUnlocked[2]) {
					this.cheatUnlocked[2] = false;
					this.beginRace();
				}
				if (drawPhase == 0) {
					if (pauseTime / 640L != frameTime / 640L) {
						if (!this.cheatUnlocked[0] || levelTypes[bestLevel] == 1) {
							--this.bonus;
						}
						--rivalSteer;
					}
					if ((levelTypes[bestLevel] == 0 || levelTypes[bestLevel] == 3 || levelTypes[bestLevel] == 4)
							&& this.bonus <= 0) {
						assetsBusy = false;
						this.setCourse(TransitionTables.codeIds[bestLevel]);
						this.startRun();
					}
					this.updateTracking();
					CarController.getInstance().update();
					int direction = (CarController.getInstance().getDisplayHeading() / CarController.angleStep + 1) % 24 >> 1;
					int[] probes = new int[] { 0, 2, 1 };
					if (CarController.getInstance().getSpeed() < 0) {
						probes[0] = 3;
						probes[1] = 5;
						probes[2] = 4;
					}
					int[] surfaces = new int[3];
					int carX = CarController.getInstance().position[0] >> 16;
					int carY = CarController.getInstance().position[1] >> 16;
					int maxSurface = 0;
					int maxProbe = 0;
					for (int i = 0; i < surfaces.length; ++i) {
						int offset = (direction << 4) + (probes[i] << 1);
						int probeX = carX + Mid.spriteCoords[offset];
						int probeY = carY + Mid.spriteCoords[offset + 1];
						if (probeX >= 0 && probeY >= 0 && probeX <= mapPixelWidth[worldIndex]
								&& probeY <= mapPixelHeight[worldIndex]) {
							if (tileLayers != null) {
								surfaces[i] = getTileValue(carX + Mid.spriteCoords[offset],
										carY + Mid.spriteCoords[offset + 1], 2);
							}
						} else {
							surfaces[i] = 5;
						}
						if (surfaces[i] == 6) {
							surfaces[i] = 5;
						}
						if (surfaces[i] > maxSurface) {
							maxSurface = surfaces[i];
							maxProbe = probes[i];
						}
					}
					int surface;
					if (surfaces[1] == 5) {
						surface = 5;
						CarController.getInstance().setHit(1, probes[1]);
					} else if (maxSurface == 5) {
						surface = 5;
						CarController.getInstance().setHit(1, maxProbe);
					} else {
						surface = surfaces[1];
					}
					int objectSurface = 0;
					int posX = CarController.getInstance().position[0] >> 16;
					int posY = CarController.getInstance().position[1] >> 16;
					int tileX = posX / 512 % mapWidths[worldIndex];
					int tileY = posY / 512 % mapHeights[worldIndex];
					int cell = (posY / 64 % 8 << 3) + posX / 64 % 8;
					short block = cellIndices[tileY * mapWidths[worldIndex] + tileX];
					int[] hitProbes = new int[] { 0, 2, 1 };
					int objectTotal = objectData[block].length / 7;
					boolean warped = false;
					// warp zones
					if (levelTypes[bestLevel] != 2) {
						for (int w = 0; w < objectCount && !warped; ++w) {
							ammoA = posY - itemCounts[(w << 2) + 1];
							ammoB = itemCounts[(w << 2) + 2] & 15;
							ammoC = itemCounts[(w << 2) + 3];
							ammoD = 0;
							int offsetY;
							switch (ammoC) {
							case 0:
								if (posY > itemCounts[(w << 2) + 1] && posY < itemCounts[(w << 2) + 1] + 16 + 1
										&& posX > itemCounts[w << 2] && posX < itemCounts[w << 2] + 128) {
									ammoD = posX - itemCounts[w << 2];
									offsetY = ammoA - 60;
									break;
								}
								continue;
							case 1:
								if (posX > itemCounts[w << 2] && posX < itemCounts[w << 2] + 16 + 1
										&& posY > itemCounts[(w << 2) + 1] && posY < itemCounts[(w << 2) + 1] + 128) {
									ammoD += 100;
									offsetY = posY - itemCounts[(w << 2) + 1];
									break;
								}
								continue;
							case 2:
								if (posY > itemCounts[(w << 2) + 1] && posY < itemCounts[(w << 2) + 1] + 16 + 1
										&& posX > itemCounts[w << 2] && posX < itemCounts[w << 2] + 128) {
									ammoD = posX - itemCounts[w << 2];
									offsetY = ammoA + 60;
									break;
								}
								continue;
							case 3:
								if (posX > itemCounts[w << 2] && posX < itemCounts[w << 2] + 16 + 1
										&& posY > itemCounts[(w << 2) + 1] && posY < itemCounts[(w << 2) + 1] + 128) {
									ammoD -= 60;
									offsetY = posY - itemCounts[(w << 2) + 1];
									break;
								}
								continue;
							default:
								continue;
							}
							ammoA = offsetY;
							ammoE = w;
							this.countdown = this.bonus;
							warped = true;
							switchScreen((byte) 5);
						}
					}
					for (int obj = 0; obj < objectTotal; ++obj) {
						if ((objectData[block][obj * 7 + 4] & 15) == 5
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == bestLevel
								&& objectData[block][obj * 7 + 5] == currentNode && levelTypes[bestLevel] == 2
								&& phase == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							if ((objectData[block][obj * 7 + 6] & 16) != 0) {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posX + Mid.spriteCoords[(direction << 4) + (p << 1)]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							} else {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posY + Mid.spriteCoords[(direction << 4) + (p << 1) + 1]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							}
							if (crossed) {
								if (++currentNode == bonusTargets[currentLevelIdx]) {
									CarController.getInstance().setHit(3, 0);
									this.score += scoreTable[currentLevelIdx];
									System.out.println("current score = " + this.score);
									this.beginRace();
								} else {
									CarController.getInstance().setHit(2, 0);
								}
							}
						}
						if ((objectData[block][obj * 7 + 4] & 15) == 5
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == bestLevel
								&& levelTypes[bestLevel] == 4 && phase == 1
								&& (objectData[block][obj * 7 + 6] & 1) == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							if ((objectData[block][obj * 7 + 6] & 16) != 0) {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posX + Mid.spriteCoords[(direction << 4) + (p << 1)]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							} else {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posY + Mid.spriteCoords[(direction << 4) + (p << 1) + 1]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							}
							if (crossed) {
								CarController.getInstance().setHit(3, 0);
								this.score += scoreTable[currentLevelIdx];
								System.out.println("current score = " + this.score);
								this.beginRace();
							}
						}
						if ((objectData[block][obj * 7 + 4] & 15) == 4
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) >= bestLevel && phase == 1) {
							int obstacleX = (tileX << 9) + (objectData[block][obj * 7] << 8)
									+ (objectData[block][obj * 7 + 1] + 256) % 256;
							int obstacleY = (tileY << 9) + (objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256;
							int frame = objectData[block][obj * 7 + 5] & 127;
							int right = obstacleX + (obstacleSprites.getFrameWidth(frame) >> 1);
							int left = obstacleX - (obstacleSprites.getFrameWidth(frame) >> 1);
							int bottom = obstacleY + (obstacleSprites.getFrameHeight(frame) >> 1);
							int top = obstacleY - (obstacleSprites.getFrameHeight(frame) >> 1);
							for (int p = 0; p < 8 && objectSurface != 5; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.spriteCoords[offset];
								int probeY = posY + Mid.spriteCoords[offset + 1];
								if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom) {
									if (objectData[block][obj * 7 + 5] != 1) {
										objectSurface = 5;
										CarController.getInstance().setHit(1, hitProbes[1]);
										CarController.getInstance().addFuel(-100);
									} else {
										CarController.getInstance().setTuning(0, 8);
										CarController.getInstance().addFuel(-50);
									}
									CarController.getInstance().jump();
								}
							}
						} else if ((objectData[block][obj * 7 + 4] & 15) == 6
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == bestLevel
								&& objectData[block][obj * 7 + 5] == currentNode && levelTypes[bestLevel] == 3
								&& phase == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							for (int p = 0; p < 8 && !crossed; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.spriteCoords[offset];
								int probeY = posY + Mid.spriteCoords[offset];
								int laneX = probeX / 16 % 4;
								boolean onLine = cell == objCell && laneX / 2 != laneX % 2;
								if (!onLine) {
									int laneY = probeY / 16 % 4;
									onLine = cell == objCell && laneY / 2 != laneY % 2;
								}
								if (CarController.getInstance().getSpeed() < 0 && onLine) {
									if (bestLevel == 6 && bonusState == -1 && !this.abort) {
										bonusState = -2;
									}
									crossed = true;
								} else {
									crossed = false;
								}
							}
							if (bestLevel == 6) {
								if (bonusCount != bonusState) {
									crossed = true;
									bonusCount = -1;
								}
								bonusCount = bonusState;
							}
							if (crossed) {
								if (bestLevel == 6) {
									if (bonusState == -1) {
										++currentNode;
										++passedGates;
										if (currentNode == gateTargets[currentLevelIdx]) {
											CarController.getInstance().setHit(3, 0);
											this.score += scoreTable[currentLevelIdx];
											System.out.println("current score = " + this.score);
											this.beginRace();
										}
									}
								} else if (++currentNode == gateTargets[currentLevelIdx]) {
									CarController.getInstance().setHit(3, 0);
									this.score += scoreTable[currentLevelIdx];
									System.out.println("current score = " + this.score);
									this.beginRace();
								} else {
									if (bestLevel == 6 && bonusState != -1) {
										continue;
									}
									CarController.getInstance().setHit(2, 0);
								}
							}
						}
					}
					// collision with the rival car
					if (objectSurface != 5) {
						if (!CarController.getInstance().isInvulnerable()
								&& (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4)) {
							int rivalDir = (heading / CarController.angleStep + 1) % 24 >> 1;
							int rivalX = cameraHistory[0] >> 16;
							int rivalY = cameraHistory[1] >> 16;
							int left = rivalX + CarController.getInstance().edges[rivalDir << 2];
							int right = rivalX + CarController.getInstance().edges[(rivalDir << 2) + 2];
							int top = rivalY + CarController.getInstance().edges[(rivalDir << 2) + 1];
							int bottom = rivalY + CarController.getInstance().edges[(rivalDir << 2) + 3];
							for (int p = 0; p < 8 && objectSurface != 5; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.spriteCoords[offset];
								int probeY = posY + Mid.spriteCoords[offset + 1];
								if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom) {
									objectSurface = 5;
									CarController.getInstance().setHit(1, p);
									if (!bonusShown) {
										bonusShown = true;
									}
								}
							}
						}
					}
					int hitSurface = objectSurface;
					if (objectSurface > surface) {
						surface = hitSurface;
					}
					int grip = 75;
					if (CarController.getInstance().hasPowerUp(0)) {
						grip = 100;
					}
					if (CarController.getInstance().hasPowerUp(1)) {
						grip = 50;
					}
					int divisor = 1;
					if (CarController.getInstance().hasPowerUp(3)) {
						divisor = 2;
					}
					switch (surface) {
					case 0: {
						CarController.getInstance().setTuning(0, 16);
						CarController.getInstance().setTuning(1, 1 / divisor);
						CarController.getInstance().setTuning(2, 1 / divisor);
						CarController.getInstance().setTuning(3, 1);
						CarController.getInstance().setTuning(4, grip * 32 / 100);
						break;
					}
					case 1: {
						CarController.getInstance().setTuning(1, 2 / divisor);
						CarController.getInstance().setTuning(2, 3 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 2: {
						CarController.getInstance().setTuning(1, 3 / divisor);
						CarController.getInstance().setTuning(2, 3 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 3: {
						CarController.getInstance().setTuning(1, 2 / divisor);
						CarController.getInstance().setTuning(2, 2 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 4: {
						CarController.getInstance().setTuning(0, 16);
						CarController.getInstance().setTuning(1, 1 / divisor);
						CarController.getInstance().setTuning(2, 1 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 5:
					case 6: {
						CarController.getInstance().releaseAll();
						if (!this.cheatUnlocked[1] && driveMode == 0) {
							if (CarController.getInstance().isHit()) {
								CarController.getInstance().addFuel(-100);
								CarController.getInstance().jump();
							}
						}
						break;
					}
					case 7: {
						CarController.getInstance().setTuning(0, 4);
						CarController.getInstance().setTuning(2, 2 / divisor);
						CarController.getInstance().setTuning(3, 1);
						CarController.getInstance().setTuning(4, grip * 4 / 100);
						break;
					}
					default:
						break;
					}
					// off track for too long: put the car back on a recorded position
					if (surface >= 4 && surface <= 6) {
						if (++CarController.phase >= 10) {
							CarController.position[0] = CarController.lapTimes[CarController.checkpoint];
							CarController.position[1] = CarController.lapTimes[CarController.checkpoint + 1];
							CarController.phase = 0;
							CarController.checkpoint = 0;
						}
					} else {
						if (CarController.phase > 0) {
							CarController.phase = 0;
						}
						CarController.lapTimes[CarController.lap] = CarController.getInstance().position[0];
						CarController.lapTimes[CarController.lap + 1] = CarController.getInstance().position[1];
						if (CarController.lap < 18) {
							CarController.lap += 2;
							if (CarController.checkpoint == 18) {
								CarController.checkpoint = 0;
							}
						} else {
							CarController.lap = 0;
							CarController.checkpoint = 2;
						}
					}
					if (CarController.getInstance().getFuel() <= 0) {
						assetsBusy = true;
						this.setCourse(TransitionTables.endOffsets[bestLevel]);
						this.startRun();
					}
					this.collectItem();
					collectRivalItem();
					updateCamera(false);
					this.scrollMap();
					break;
				}
				break;
			}
			case 2: {
				if (CarController.getInstance().steerDir != 0) {
					CarController.getInstance().setSteer(0, 0);
				}
				if (!assetsBusy) {
					CarController.getInstance().setMode(2);
				} else {
					CarController.getInstance().setMode(0);
				}
				CarController.getInstance().update();
				if (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4) {
					this.updateRivalAi();
				}
				updateCamera(false);
				this.scrollMap();
				if (this.countdown > 0 && this.activeSequence == -1) {
					--this.countdown;
				}
				if (this.countdown != 0)
					break;
				elapsedTime = 0L;
				enterState((byte) 3);
				frameTime = 0L;
				break;
			}
			case 3: {
				if (CarController.getInstance().getMode() != 2) {
					CarController.getInstance().setMode(2);
					CarController.getInstance().setSteer(0, 0);
				}
				CarController.getInstance().update();
				if (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4) {
					this.updateRivalAi();
				}
				updateCamera(false);
				this.scrollMap();
				if (this.countdown > 0 && this.activeSequence == -1) {
					--this.countdown;
				}
				if (this.countdown != 0)
					break;
				elapsedTime = 0L;
				enterState((byte) 4);
				break;
			}
			case 4: {
				frameTime = pauseTime;
				break;
			}
			case 5: {
				CarController.speed = 384;
				CarController.heading = ammoC * 90;
				int camX = cameraPos[0] >> 16;
				int camY = cameraPos[1] >> 16;
				int carX = CarController.getInstance().position[0] >> 16;
				int carY = CarController.getInstance().position[1] >> 16;
				int spriteWidth = gearSprite.getSequenceWidth(0);
				Sprite sprite = gearSprite;
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
				for (int f = sprite.sequenceOffsets[0]; f < sprite.sequenceOffsets[1]; f += 3) {
					int frameY = sprite.readValue(sprite.sequenceData, f + 2);
					int frameHeight = sprite.getFrameHeight(sprite.readUnsigned(sprite.sequenceData, f));
					minY = Math.min(minY, frameY);
					maxY = Math.max(maxY, frameY + frameHeight);
				}
				int spriteHeight = maxY - minY;
				// the car has left the visible area
				if (!(carY + spriteHeight >= camY && carY <= camY + 300 && carX + spriteWidth >= camX
						&& carX <= camX + 240)) {
					switchScreen((byte) 6);
				}
				CarController.getInstance().update();
				this.countdown = 30;
				break;
			}
			case 6: {
				CarController.slide = 0;
				--this.countdown;
				if (this.countdown != 0)
					break;
				loading = true;
				flagCounterB = 10;
				loadStep = 0;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				freeMapData();
				++loadStep;
				this.repaintNow();
				this.loadWorld(itemCounts[(ammoE << 2) + 2] >> 8 & 15);
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				boolean placed = false;
				for (int w = 0; w < itemCounts.length / 4 && !placed; ++w) {
					if (ammoB != (itemCounts[(w << 2) + 2] >> 4 & 15))
						continue;
					int targetX = itemCounts[w << 2] + ammoD;
					int targetY = itemCounts[(w << 2) + 1] + ammoA;
					switchScreen((byte) 7);
					levelStarted = true;
					CarController.getInstance().reset(targetX, targetY, CarController.heading, CarController.speed);
					updateCamera(true);
					this.scrollMap();
					driveMode = 0;
					this.score = bestScore;
					if (levelTypes[bestLevel] != 1 && levelTypes[bestLevel] != 0) {
						if (levelTypes[bestLevel] == 2) {
							if (cameraHistory == null) {
								cameraHistory = new int[2];
							}
							cameraHistory[0] = CarController.getInstance().position[0];
							cameraHistory[1] = CarController.getInstance().position[1];
							heading = initialHeading = CarController.getInstance().getHeading();
							headingDelta = 0;
							cameraHistory[heading / 90 % 2] += 2097152;
							this.initRivalPath();
						}
					} else {
						if (cameraHistory == null) {
							cameraHistory = new int[2];
						}
						rivalSteer = 0;
						lastTrack = -1;
						cameraHistory[0] = (stageRewards[bestLevel << 1] << 9) + 256;
						cameraHistory[1] = (stageRewards[(bestLevel << 1) + 1] << 9) + 256;
					}
					if (levelTypes[bestLevel] == 4) {
						if (cameraHistory == null) {
							cameraHistory = new int[2];
						}
						cameraHistory[0] = CarController.getInstance().position[0];
						cameraHistory[1] = CarController.getInstance().position[1];
						heading = initialHeading = CarController.getInstance().getHeading();
						headingDelta = 0;
						cameraHistory[heading / 90 % 2] += 2097152;
						this.initRivalPath();
					} else if (levelTypes[bestLevel] == 3) {
						this.initRivalPath();
					}
					dragOffset = 0;
					if (fadeBuffer == null) {
						fadeBuffer = new int[45];
					}
					for (int k = 0; k < 15; ++k) {
						fadeBuffer[k * 3] = 0;
						fadeBuffer[k * 3 + 1] = 0;
						fadeBuffer[k * 3 + 2] = -1;
					}
					focusIndex = -1;
					this.updateTracking();
					dirFlagB = (byte) 0;
					drawPhase = (byte) 0;
					pendingText = null;
					enterState((byte) 2);
					elapsedTime = 0L;
					placed = true;
				}
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				loading = false;
				this.countdown = 30;
				break;
			}
			case 7: {
				--this.countdown;
				if (this.countdown != 0)
					break;
				switchScreen((byte) 1);
				CarController.getInstance().setMode(1);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5: {
			if (frameTime - lastTickTime <= 4000L)
				break;
			enterState((byte) 1);
			unloadCover();
			flushCaches();
			this.startLevel2();
			this.setState((byte) 0, (byte) 17);
			break;
		}
		case 6: {
			if (!this.shouldAbort())
				break;
			switch (this.cinematicId) {
			case 0: {
				this.unloadCinematic();
				this.beginLevel();
				break;
			}
			case 1: {
				this.unloadCinematic();
				enterState((byte) 1);
				this.startLevel2();
				this.setState((byte) 0, (byte) 17);
				if (this.insertScore()) {
					this.setState((byte) 100, (byte) 4);
				}
				bestLevel = 0;
				bestScore = 0;
				saveRecord();
				break;
			}
			case 2: {
				this.unloadCinematic();
				this.beginLevel();
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}
}
