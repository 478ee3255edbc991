package zz.playw.planet51;

import javax.microedition.lcdui.Graphics;

import zz.playw.j2me.graphics.SpriteSet;

/**
 * The runner on the level's tile map, and the progress that GameScreen saves.
 * Positions are 8.8 fixed point in map pixels: fixedX is the middle of the runner,
 * fixedY its feet; map row r starts at y = r*16 and is drawn at viewY + r*16.
 */
public final class Player{
	
	//progress (saveState / loadState)
	public static int saveMarker = -1;
	public static int maxLevel = 0;
	/** -1 = no game */
	public static int lives = -1;
	public static int score = 0;
	public static int collectibles = 0;
	public static int bestRecord = -1;
	public static long playTime = 0L;
	public static int currentLevel = 0;
	/** levelIndex*3+i: column byte of the i-th collectible taken in that level, 0 = none */
	public static byte[] collected = new byte[64];
	
	//position and motion
	public static int fixedX;
	public static int fixedY;
	public static int pixelX;
	public static int pixelY;
	public static int startFixedX = 8192;
	public static int column;
	public static int speedX = 0;
	/** speedX*speedFactor is the camera's speed (pixels<<10 per tick) */
	public static int speedFactor = 4;
	public static int runSpeed = 768;
	public static boolean facingLeft = false;
	public static int cameraMargin = 16;
	private static int speedY = 0;
	private static boolean onGround = false;
	private static boolean onPlatform = false;
	
	/**
	 * 1 standing, 2 running, 3 rising, 4 entering the level (no control until landed),
	 * 5 falling, 6 hit (hops off the map), 18 level complete
	 */
	public static int state = 1;
	/** 1 playing, 6 out of the map: GameScreen takes a life */
	public static int mode = 1;
	/** 0 fine, 2 killed (GameScreen takes a life unless state 6) */
	public static int status = 0;
	
	public static boolean hovering = false;
	public static boolean powered = false;
	public static boolean powerReleased = false;
	/** ms of power left */
	public static int powerTime = 0;
	
	/** strength of a hit: 0 = hits do nothing */
	public static int damage = 400;
	public static int hitCount = 0;
	/** key presses still needed to get out of a trap */
	public static int stunCount = 0;
	
	/** 0 collectibles on the HUD, 1 the item */
	public static int hudMode = 0;
	public static boolean hasItem = false;
	
	public static int exitTimer = 0;
	public static int exitY = 0;
	public static int victoryTime = 0;
	
	public static SpriteSet introAnimation;
	static SpriteSet sprites;
	
	static final int HALF_WIDTH = 5;
	static final int HEIGHT = 22;
	private static final int ACCEL = 64;
	private static final int FRICTION = 96;
	private static final int GRAVITY = 192;
	private static final int JUMP = 1792;
	private static final int MAX_FALL = 2048;
	private static final int HOVER_FALL = 128;
	
	public static void loadAssets(){
		sprites = Track.loadSprites("player.ajo");
		introAnimation = Track.loadSprites("intro.ajo");
	}
	
	public static void reset(){
		fixedX = startFixedX;
		fixedY = Track.startHigh?28160:0;
		pixelX = fixedX>>8;
		pixelY = fixedY>>8;
		column = pixelX>>4;
		speedX = 0;
		speedY = 0;
		onGround = false;
		onPlatform = false;
		facingLeft = false;
		state = 1;
		mode = 1;
		status = 0;
		hitCount = 0;
		stunCount = 0;
		hovering = false;
		powered = false;
		powerReleased = false;
		powerTime = 0;
		hudMode = 0;
		hasItem = false;
		exitTimer = 0;
		victoryTime = 0;
	}
	
	public static void loseLife(){
		lives--;
		reset();
		GameScreen.restoreLevel();
	}
	
	/** A hit by an enemy: the runner hops up and falls off the map. */
	static void hurt(){
		if(damage<=0||state==6){
			return;
		}
		hitCount++;
		state = 6;
		status = 2;
		speedX = 0;
		speedY = -(damage<<2);
		hovering = false;
	}
	
	public static void update(){
		if(state==6){
			speedY+=GRAVITY;
			fixedY+=speedY;
			pixelY = fixedY>>8;
			if(pixelY>GameScreen.mapHeight+HEIGHT){
				mode = 6;
			}
			return;
		}
		
		if(powered){
			powerTime-=50;
			GameScreen.updateSparkles(-6,6,3,0);
			if(powerTime<=0){
				powerTime = 0;
				powered = false;
				hovering = false;
				hasItem = false;
				hudMode = 0;
			}
		}
		
		//keys
		if(stunCount>0||state==4){
			speedX = 0;
		}else{
			if(GameScreen.leftKeyHeld&&!GameScreen.rightKeyHeld){
				facingLeft = true;
				speedX-=ACCEL;
				if(speedX<-runSpeed){
					speedX = -runSpeed;
				}
			}else if(GameScreen.rightKeyHeld&&!GameScreen.leftKeyHeld){
				facingLeft = false;
				speedX+=ACCEL;
				if(speedX>runSpeed){
					speedX = runSpeed;
				}
			}else if(speedX>0){
				speedX = speedX>FRICTION?speedX-FRICTION:0;
			}else if(speedX<0){
				speedX = speedX<-FRICTION?speedX+FRICTION:0;
			}
			if(onGround&&(GameScreen.upKeyPressed||GameScreen.fireKeyPressed)){
				speedY = -JUMP;
				onGround = false;
			}else if(onPlatform&&GameScreen.downKeyHeld){
				//drops through the platform
				fixedY+=512;
				onGround = false;
			}
		}
		if(Track.autoScroll&&GameScreen.playerLagging&&speedX<runSpeed){
			speedX = runSpeed;
		}
		
		//horizontal
		if(speedX!=0){
			int x = (fixedX+speedX)>>8;
			int col = (speedX>0?x+HALF_WIDTH:x-HALF_WIDTH)>>4;
			if(blocked(col,pixelY-HEIGHT,pixelY-1)){
				x = speedX>0?(col<<4)-HALF_WIDTH-1:((col+1)<<4)+HALF_WIDTH;
				fixedX = x<<8;
				speedX = 0;
			}else{
				fixedX+=speedX;
			}
		}
		if(fixedX<(HALF_WIDTH<<8)){
			fixedX = HALF_WIDTH<<8;
			speedX = 0;
		}else if(fixedX>(GameScreen.mapWidth-HALF_WIDTH-1)<<8){
			fixedX = (GameScreen.mapWidth-HALF_WIDTH-1)<<8;
			speedX = 0;
		}
		pixelX = fixedX>>8;
		column = pixelX>>4;
		
		//vertical
		if(hovering&&!GameScreen.upKeyHeld){
			hovering = false;
			powerReleased = true;
		}else if(powered&&!onGround&&speedY>0&&GameScreen.upKeyHeld&&!powerReleased){
			hovering = true;
		}
		speedY+=GRAVITY;
		if(speedY>(hovering?HOVER_FALL:MAX_FALL)){
			speedY = hovering?HOVER_FALL:MAX_FALL;
		}
		int oldY = fixedY>>8;
		int y = (fixedY+speedY)>>8;
		onGround = false;
		onPlatform = false;
		if(speedY>=0){
			int row = y>>4;
			int kind = floorKind(row);
			if(kind==1||(kind==2&&oldY<=row<<4)){
				fixedY = (row<<4)<<8;
				speedY = 0;
				onGround = true;
				onPlatform = kind==2;
				hovering = false;
				powerReleased = false;
			}else{
				fixedY+=speedY;
			}
		}else{
			int row = (y-HEIGHT)>>4;
			if(blocked((pixelX-HALF_WIDTH)>>4,y-HEIGHT,y-HEIGHT)||blocked((pixelX+HALF_WIDTH)>>4,y-HEIGHT,y-HEIGHT)){
				fixedY = (((row+1)<<4)+HEIGHT)<<8;
				speedY = 0;
			}else{
				fixedY+=speedY;
			}
		}
		pixelY = fixedY>>8;
		
		//cells that hurt (Track.hazardFlags: one byte per column, bit n = row n)
		if(damage>0&&(dangerous((pixelX-HALF_WIDTH)>>4)||dangerous((pixelX+HALF_WIDTH)>>4))){
			status = 2;
		}
		if(pixelY>GameScreen.mapHeight+HEIGHT){
			mode = 6;
		}
		
		if(state!=4||onGround){
			if(onGround){
				state = speedX!=0?2:1;
			}else{
				state = speedY<0?3:5;
			}
		}
	}
	
	/** 0 free, 1 solid, 2 platform (solid from above only: tileBehaviour 1) */
	private static int cellKind(int col,int row){
		if(col<0||col>=GameScreen.tileColumns||row<0||row>7){
			return 0;
		}
		int tile = GameScreen.mapTiles[col+row*GameScreen.tileColumns]&0x7f;
		if(tile==0||tile>=GameScreen.tileSheets.length||(GameScreen.tileSheets[tile]&0x80)==0){
			return 0;
		}
		return GameScreen.tileBehaviour[tile]==1?2:1;
	}
	
	private static boolean blocked(int col,int top,int bottom){
		for(int row=top>>4; row<=bottom>>4; row++){
			if(cellKind(col,row)==1){
				return true;
			}
		}
		return false;
	}
	
	private static int floorKind(int row){
		int kind = 0;
		for(int col=(pixelX-HALF_WIDTH)>>4; col<=(pixelX+HALF_WIDTH)>>4; col++){
			int k = cellKind(col,row);
			if(k==1){
				return 1;
			}
			if(k==2){
				kind = 2;
			}
		}
		return kind;
	}
	
	private static boolean dangerous(int col){
		if(col<0||col>=Track.hazardFlags.length){
			return false;
		}
		int flags = Track.hazardFlags[col]&0xff;
		for(int row=(pixelY-HEIGHT)>>4; row<=(pixelY-1)>>4; row++){
			if(row>=0&&row<8&&(flags>>row&1)!=0){
				return true;
			}
		}
		return false;
	}
	
	public static void updateVictory(){
		victoryTime+=50;
		if(exitTimer>0){
			exitTimer--;
			//sinks into the exit until it is hidden below exitY-16
			if(pixelY-HEIGHT<exitY-16){
				fixedY+=256;
				pixelY = fixedY>>8;
			}
		}
	}
	
	public static void draw(Graphics graphics){
		if(sprites==null){
			return;
		}
		if(Track.invincible&&(GameScreen.gameTime/100)%2==0){
			return;
		}
		int frame;
		switch(state){
			case 2:
				frame = 1+(int)((GameScreen.gameTime/150)%2);
			break;
			case 3:
				frame = 3;
			break;
			case 5:
				frame = hovering?6:4;
			break;
			case 6:
				frame = 5;
			break;
			case 18:
				frame = 7;
			break;
			default:
				frame = stunCount>0?8:0;
			break;
		}
		sprites.drawAnchored(graphics,frame,pixelX-GameScreen.cameraX+GameScreen.viewX,pixelY+GameScreen.viewY,(byte)(facingLeft?1:0),Graphics.BOTTOM|Graphics.HCENTER);
	}
}
