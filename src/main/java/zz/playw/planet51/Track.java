/*
 * Holds the level's entities, its time-trial clock and the drawing of both. loadLevel loads the
 * entity sprites and prop images and sets the clock from GameScreen.levelDurations. Each tick,
 * update first slides the window of active entities with updateActive, then tests the runner's box
 * against each active record, changing Player and GameScreen statics on contact. Drawing is split
 * by type: drawEntities draws everything but type 4 and drawForeground draws only type 4, so a
 * caller can draw the runner between the two passes. All state is static and shared with Player
 * and GameScreen.
 */
package zz.playw.planet51;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zz.playw.j2me.graphics.SpriteSet;
import zz.playw.j2me.util.ResourceManager;

/**
 * The level's entities and clock. entities holds one 4-byte record per entity, ordered by
 * column: [0] column, [1] row of the map cell it stands in, [2] type, [3] image of a prop.
 * Types: 1 prop behind the runner, 2 enemy, 3 trap, 4 prop in front of the runner,
 * 5 power item, 6 collectible, 7 end of the level.
 */
public final class Track{
	
	public static byte[] entities;
	public static int entityCount;
	/** entities activeStart..activeEnd-1 are in play (on screen) */
	public static int activeStart;
	public static int activeEnd;
	/** one byte per map column: bit n set = the cell in row n hurts */
	public static byte[] hazardFlags;
	
	public static SpriteSet entitySprites;
	public static SpriteSet itemSprites;
	public static SpriteSet effectSprites;
	public static SpriteSet hudIcons;
	private static Image[] props;
	private static Image timeUpImage;
	
	public static long startTime;
	/** ms the clock was held */
	public static long pausedTime;
	public static boolean timeTrial;
	public static boolean autoScroll;
	public static boolean startHigh;
	public static boolean invincible;
	/** the time trial ran out */
	public static boolean timeUp;
	/** furthest column reached in the level */
	public static int furthestColumn;
	public static int scrollSpeed = 1;
	public static int targetTime;
	/** ms left in the time trial */
	public static int timeLeft;
	public static int timeLimit;
	public static int minutes;
	public static int seconds;
	
	private static int effectX;
	private static int effectY;
	private static long effectTime = -1000L;
	
	private static final String[] PROP_FILES = {"handrail.png","lamp.png","pipe.png","bush.png","cactus.png","semaforo.png","farola.png"};
	
	static SpriteSet loadSprites(String name){
		return new SpriteSet(ResourceManager.getInstance().loadBytes(name),0);
	}
	
	public static void loadLevel(int id){
		entitySprites = loadSprites("ent.ajo");
		itemSprites = loadSprites("items.ajo");
		effectSprites = loadSprites("yeah.ajo");
		hudIcons = loadSprites("hud.ajo");
		props = new Image[PROP_FILES.length];
		for(int c=0; c<props.length; c++){
			props[c] = ResourceManager.getInstance().loadImage(PROP_FILES[c]);
		}
		timeUpImage = ResourceManager.getInstance().loadImage("timeut.png");
		// levelDurations is in seconds here, since timeLimit becomes ms; for 90 s, timeLimit is
		// 90000, minutes 1, seconds 30, and targetTime is a fifth of the seconds, 18.
		timeLimit = GameScreen.levelDurations[id]*1000;
		targetTime = GameScreen.levelDurations[id]/5;
		timeLeft = timeLimit;
		minutes = timeLimit/60000;
		seconds = timeLimit/1000%60;
		timeUp = false;
	}
	
	public static void updateTimer(){
		//the clock is held while the runner enters the level
		if(Player.state==4){
			// Counts 50 ms per call, the same step Player uses for its power timer, so the held
			// time only tracks the clock if this runs once per 50 ms step.
			pausedTime+=50;
		}
		// Wall-clock time since startTime, less the held time, is taken off the limit; the result
		// goes negative once the limit has passed.
		timeLeft = timeLimit-(int)(System.currentTimeMillis()-startTime-pausedTime);
		timeUp = timeLeft<0;
		// A grace of 3 s follows the limit, with timeUp set so drawOverlay shows its image; after
		// that a life is lost and timeLeft is recomputed rather than reusing the old value.
		if(timeLeft<-3000){
			Player.loseLife();
			timeLeft = timeLimit-(int)(System.currentTimeMillis()-startTime-pausedTime);
			timeUp = false;
		}
		// Negative time shows as 0:00 during the grace; 75400 ms gives 75 s, shown as 1:15.
		int time = timeLeft<0?0:timeLeft/1000;
		minutes = time/60;
		seconds = time%60;
	}
	
	/**
	 * Column is read unsigned, 0 to 255.
	 */
	private static int columnOf(int c){
		return entities[c*4+0]&0xff;
	}
	
	/** Brings into play the entities of the columns on screen, one column more each side. */
	private static void updateActive(){
		// With cameraX 40 and viewWidth 176, first is 40/16-1 = 1 and last is 216/16+1 = 14.
		int first = GameScreen.cameraX/16-1;
		int last = (GameScreen.cameraX+GameScreen.viewWidth)/16+1;
		// These loops depend on entities being sorted by column: each edge is moved from its last
		// position, first outward and then inward, so the window can follow the camera in either
		// direction.
		while(activeStart>0&&columnOf(activeStart-1)>=first){
			activeStart--;
		}
		while(activeStart<entityCount&&columnOf(activeStart)<first){
			activeStart++;
		}
		// activeEnd must not lag behind activeStart, or the shrinking loop below could leave the
		// window inverted.
		if(activeEnd<activeStart){
			activeEnd = activeStart;
		}
		while(activeEnd>activeStart&&columnOf(activeEnd-1)>last){
			activeEnd--;
		}
		while(activeEnd<entityCount&&columnOf(activeEnd)<=last){
			activeEnd++;
		}
	}
	
	public static void resetEntities(){
		activeStart = 0;
		activeEnd = 0;
		// -1000 puts the last collect burst over 300 ms in the past for any gameTime from -700 up,
		// so drawEffects hides it.
		effectTime = -1000L;
		if(entities!=null){
			updateActive();
		}
	}
	
	public static void swapEntities(int a,int b){
		for(int i=0; i<4; i++){
			byte tmp = entities[a*4+i];
			entities[a*4+i] = entities[b*4+i];
			entities[b*4+i] = tmp;
		}
	}
	
	public static void update(){
		if(entities==null){
			return;
		}
		updateActive();
		// 10 points for each newly reached column; going from furthest 12 to column 15 adds 30.
		if(Player.column>furthestColumn){
			Player.score+=10*(Player.column-furthestColumn);
			furthestColumn = Player.column;
		}
		int left = Player.pixelX-Player.HALF_WIDTH;
		int right = Player.pixelX+Player.HALF_WIDTH;
		int top = Player.pixelY-Player.HEIGHT;
		int bottom = Player.pixelY-1;
		for(int c=activeStart; c<activeEnd; c++){
			int x = columnOf(c)<<4;
			// The row byte is read signed, unlike the column.
			int y = entities[c*4+1]<<4;
			int type = entities[c*4+2];
			// The end is tested before the box overlap and only needs the runner's middle past the
			// column's left edge while standing or running, so a runner in the air finishes only
			// after landing.
			if(type==7){
				if(Player.pixelX>=x&&(Player.state==1||Player.state==2)){
					//end of the level
					GameScreen.gameState = 5;
					Player.speedX = 0;
					Player.exitTimer = 100;
					Player.exitY = Player.pixelY+16;
					Player.victoryTime = 0;
					// bestRecord starts at -1, so the first finish with any time left is stored;
					// later ones replace it only with more ms left.
					if(timeTrial&&timeLeft>Player.bestRecord){
						Player.bestRecord = timeLeft;
					}
					return;
				}
				continue;
			}
			// A record is skipped unless the runner's box overlaps its 16 by 16 cell.
			if(right<x||left>x+15||bottom<y||top>y+15){
				continue;
			}
			switch(type){
				case 2:
					// An enemy hurts only inside a narrower box: pixels 3 to 12 across and the
					// lower 12 rows of its cell.
					if(right>=x+3&&left<=x+12&&bottom>=y+4){
						Player.hurt();
					}
				break;
				case 3:
					if(Player.stunCount==0&&Player.state!=6){
						Player.stunCount = 6;
						// Type 0 has no case here or in drawEntity, so the sprung trap stops
						// acting and is no longer drawn.
						entities[c*4+2] = 0;
					}
				break;
				case 5:
					Player.powered = true;
					Player.powerTime = 10000;
					Player.powerReleased = false;
					Player.hasItem = true;
					Player.hudMode = 1;
					entities[c*4+2] = 0;
				break;
				case 6:
					for(int i=0; i<3; i++){
						if(Player.collected[GameScreen.levelIndex*3+i]==0){
							// The column byte goes in the first empty of the level's three slots;
							// a fourth collectible in one level still scores and counts but stores
							// nothing.
							Player.collected[GameScreen.levelIndex*3+i] = entities[c*4+0];
							break;
						}
					}
					Player.collectibles++;
					Player.score+=100;
					effectX = x+8;
					effectY = y+8;
					effectTime = GameScreen.gameTime;
					//taken: out of the level, the list stays ordered by column
					entities[c*4+0] = -6;
					int f = c;
					while(f<entityCount-1&&columnOf(f)>columnOf(f+1)){
						swapEntities(f,f+1);
						f++;
					}
					activeEnd--;
					c--;
				break;
			}
		}
	}
	
	private static void drawEntity(Graphics graphics,int c){
		// x is the middle of the cell on screen and y the bottom of the cell, so images anchored
		// bottom-centre stand on the cell's floor.
		int x = (columnOf(c)<<4)+8-GameScreen.cameraX+GameScreen.viewX;
		int y = ((entities[c*4+1]+1)<<4)+GameScreen.viewY;
		switch(entities[c*4+2]){
			case 1:
			case 4:
				// The image byte is taken unsigned modulo the prop count, so any value picks one
				// of the files; a file that failed to load leaves null and is skipped.
				Image prop = props[(entities[c*4+3]&0xff)%props.length];
				if(prop!=null){
					graphics.drawImage(prop,x,y,Graphics.BOTTOM|Graphics.HCENTER);
				}
			break;
			case 2:
				// Enemy frames 0 and 1 alternate every 200 ms.
				entitySprites.drawAnchored(graphics,(int)((GameScreen.gameTime/200)%2),x,y,(byte)0,Graphics.BOTTOM|Graphics.HCENTER);
			break;
			case 3:
				entitySprites.drawAnchored(graphics,2,x,y,(byte)0,Graphics.BOTTOM|Graphics.HCENTER);
			break;
			case 5:
				itemSprites.drawAnchored(graphics,1,x,y-2,(byte)0,Graphics.BOTTOM|Graphics.HCENTER);
			break;
			case 6:
				itemSprites.drawAnchored(graphics,0,x,y-3,(byte)0,Graphics.BOTTOM|Graphics.HCENTER);
			break;
			case 7:
				entitySprites.drawAnchored(graphics,3,x,y,(byte)0,Graphics.BOTTOM|Graphics.HCENTER);
			break;
		}
	}
	
	public static void drawEntities(Graphics graphics){
		for(int c=activeStart; c<activeEnd; c++){
			if(entities[c*4+2]!=4){
				drawEntity(graphics,c);
			}
		}
	}
	
	public static void drawForeground(Graphics graphics){
		for(int c=activeStart; c<activeEnd; c++){
			if(entities[c*4+2]==4){
				drawEntity(graphics,c);
			}
		}
	}
	
	public static void drawEffects(Graphics graphics){
		// The collect burst shows for 300 ms at the taken cell's centre.
		if(GameScreen.gameTime-effectTime<300L){
			effectSprites.drawAnchored(graphics,2,effectX-GameScreen.cameraX+GameScreen.viewX,effectY+GameScreen.viewY,(byte)0,Graphics.VCENTER|Graphics.HCENTER);
		}
		if(Player.powered){
			GameScreen.drawSparkles(graphics);
		}
		// gameState 5 is set by update at the end of the level; the animation plays above the
		// exit, timed by victoryTime.
		if(GameScreen.gameState==5){
			effectSprites.drawAtTime(graphics,0,Player.victoryTime,Player.pixelX-GameScreen.cameraX+GameScreen.viewX,Player.exitY-16-Player.HEIGHT-8+GameScreen.viewY,(byte)0);
		}
	}
	
	public static void drawOverlay(Graphics graphics){
		if(timeUp&&timeUpImage!=null){
			// Centred on the 176 by 220 screen.
			graphics.drawImage(timeUpImage,176/2,220/2,Graphics.VCENTER|Graphics.HCENTER);
		}
	}
}
