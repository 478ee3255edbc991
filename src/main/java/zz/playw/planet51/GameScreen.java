package zz.playw.planet51;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zz.playw.j2me.graphics.BitmapFont;
import zz.playw.j2me.graphics.SpriteSet;
import zz.playw.j2me.util.KeyInputBuffer;
import zz.playw.j2me.util.ResourceManager;

public final class GameScreen extends Canvas{
	
	public Dialog dialog = null;
	
	/**
	 * 0 splash
	 * 2 menu
	 * 3 juego
	 */
	public static byte screenState = 0;
	public static byte menuId = 0;
	
	public static byte gameState = 0;
	public static byte prevGameState = 0;
	
	static Image splashImage;
	public static int splashX;
	public static int splashY;
	public static int splashHeight;
	public static int splashWidth = 59;
	
	public static long splashTime;
	
	public static int splashStep = 0;
	public static String[] texts;
	public static BitmapFont fontLarge;
	public static BitmapFont fontSmall;
	
	public static KeyInputBuffer keys = new KeyInputBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	
	public static SpriteSet arrowSprites;
	
	public static byte softKeyMask = 0;
	
	public static short[][] menuTable = {
		{10,22,13,14,15,16},  //0 principal
		{19,18},
		{21,22},
		Mid.languageEntries,    //3 idioma
		{23,24},
		{27,28,29},
		{12},
		{25,26},
		{44},       //8 seleclev
		{34,35}    //9 pausa
	};
	
	public short[] menuEntries;
	public int firstVisible=0;
	public int lastVisible=0;
	public int selectedIndex=0;
	public byte[] stackMenuIds = new byte[4];
	public byte[] stackSoftKeys = new byte[4];
	public byte[] stackScroll = new byte[4];
	public int stackDepth = -1;
	
	public static int visibleCount;
	public static int listHeight = 202;
	public int listTop;
	
	public static int progress = 0;
	public static int progressMax = 0;
	public static boolean loading = false;
	
	public static int optionsY = 176;
	public static int listClipTop = 39;
	public static int listClipBottom = GameScreen.listClipTop;
	public static int highlightTop = 39;
	public static int highlightBottom = GameScreen.listClipTop;
	public static int panelTop = 12;
	public static int panelBottom = 204;
	public static int slideStep = 0;
	public static int levelIndex = 0;
	public static long menuTimer = 0L;
	public static long shakeStart = 0L;
	public static int whiteColor = 0xffffff;
	public static int levelCount = 6;
	static int elapsedMs = 0;
	static boolean levelLoaded = false;
	public static boolean waitingStart;
	static int lastLevel;
	static boolean showHud;
	static int cameraX;
	static int cameraPos;
	static int cameraTarget;
	static int cameraTargetPos;
	static int tileColumns;
	static int mapWidth;
	static int mapHeight;
	static byte[] tileStarts;
	static byte[] tileIds;
	static byte[] tilePalettes;
	static SpriteSet[] tileSprites;
	static byte[] tileSheets;
	static byte[] tileBehaviour;
	static byte[] backgroundTiles;
	static byte[] mapTiles;
	final byte[] solidTileCounts = {3,127,127,127,127,127,127,127,127,127,127,127,127};
	static byte[][] tileRules;
	public static int viewX;
	public static int[] levelDurations;
	public static int scoreA;
	public static int scoreB;
	public static int scoreC;
	public static int scoreD;
	public static int scoreE;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewThird;
	public static int viewTwoThirds;
	static int viewY;
	static int clipY;
	public static int savedViewY;
	static Image mapBuffer;
	static int bufferColumns;
	static int bufferRows;
	static int firstMapColumn;
	static int bufferOffset;
	static Graphics mapGraphics;
	static boolean leftKeyHeld;
	static boolean rightKeyHeld;
	static boolean upKeyHeld;
	static boolean downKeyHeld;
	static boolean fireKeyPressed;
	static boolean upKeyPressed;
	static boolean downKeyPressed;
	static boolean upFromPad;
	static boolean playerLagging;
	static boolean skipFrame;
	static int topMargin;
	static int extraHeight;
	static int baseY;
	static int offsetY;
	static boolean compactLayout;
	static GameScreen instance;
	
	public boolean menuLoaded = false;
	public boolean playerAssetsLoaded = false;
	
	Image bannerTop;
	Image bannerBottom;
	
	public static byte[] savedEntities;
	public static int savedEntityCount;
	public static byte[] savedHazardFlags;
	public static int savedHazardFlagCount;
	
	public static int[] highScores;
	
	Graphics screenGraphics;
	boolean splashDrawn = false;
	int fadeStep = 150;
	boolean fadeDone = false;
	
	public static final int[] gradientColors;
	static int hudPadding;
	public static long gameTime;
	public static long idleTime;
	public int cheatCode = 0;
	public static boolean cheatMode;
	public static boolean running;
	public static boolean frameReady;
	public static long totalTime;
	public static long lastTimestamp;
	public static int accumulatorMs;
	public static long pauseStart;
	public static long pausedAt;
	public static long lastLoopTime;
	long frameDelta;
	static long lastPaint;
	public static int cameraSpeed;
	public static boolean cameraFacingLeft;
	static int sparkleDx1;
	static int sparkleDx2;
	static int sparkleDx3;
	static int sparkleDy;
	static int sparkleX1;
	static int sparkleX2;
	static int sparkleX3;
	static int sparkleY;
	static boolean noScroll;
	
	static{
		byte[] bonusTable = {0,0,0,0,5,5,5,5,5,15,15,15,15,15,30,30,30,30,30};
		byte[] speedTable = {0,0,0,0,12,15,18,21,24,27,30,33,36,39,42,45,48,51,54};
		waitingStart = true;
		lastLevel = 0;
		showHud = false;
		cameraX = 0;
		cameraPos = 0;
		cameraTarget = 0;
		cameraTargetPos = 0;
		mapHeight = 128;
		tileRules = new byte[][]{{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
				{1,1,1,0,0,0,0,0,0}};
		viewX = 0;
		levelDurations = new int[]{50,65,160,50,50,55,110,50,50,150,60,50,60,150,60,65,50,50,50};
		int[] modeTableA = {2,0,0,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
		int[] modeTableB = {2,2,0,2,2,2,0,2,2,0,2,2,2,0,2,2,2,2,2};
		int[] goalTable = {4,0,0,0,7,0,0,8,5,0,9,5,2,0,9,3,9,8,16};
		scoreA = 0;
		scoreB = 0;
		scoreC = 0;
		scoreD = 0;
		scoreE = 0;
		viewWidth = 176;
		viewHeight = 128;
		viewThird = viewWidth/3;
		viewTwoThirds = viewWidth*2/3;
		savedViewY = 0;
		bufferColumns = 12;
		bufferRows = 7;
		leftKeyHeld = false;
		rightKeyHeld = false;
		upKeyHeld = false;
		downKeyHeld = false;
		fireKeyPressed = false;
		upKeyPressed = false;
		downKeyPressed = false;
		upFromPad = false;
		playerLagging = false;
		skipFrame = true;
		topMargin = 0;
		extraHeight = 0;
		baseY = viewY;
		compactLayout = false;
		if(176-viewWidth>16){
			int i = (176-viewWidth)/16;
			viewWidth += i*16;
			bufferColumns += i;
		}
		viewX = (176-viewWidth)>>1;
		topMargin = (220-(extraHeight+viewHeight))/2;
		viewY = topMargin+16;
		viewY = 0;
		if(topMargin<0){
			topMargin = 0;
		}
		clipY = viewY;
		if(topMargin+extraHeight+viewHeight>220){
			compactLayout = true;
			viewY = topMargin;
			clipY = viewY+extraHeight;
		}
		viewY = 46;
		savedEntities = null;
		savedEntityCount = 0;
		savedHazardFlags = null;
		savedHazardFlagCount = 0;
		gradientColors = new int[]{-15115751,-14587103,-14060767,-14585055,-14058719,-13466591,-13530079};
		hudPadding = 16;
		gameTime = 0L;
		idleTime = 0L;
		cheatMode = false;
		running = false;
		frameReady = false;
		totalTime = 0L;
		pausedAt = 0L;
		lastLoopTime = System.currentTimeMillis();
		lastPaint = -1L;
		cameraSpeed = Player.speedX*Player.speedFactor;
		cameraFacingLeft = true;
		sparkleDx3 = 0;
		sparkleX3 = 0;
		noScroll = false;
	}
	
	public GameScreen(){
		char[] digits = {'9','7','1','0','3'};
		frameDelta = 0L;
		instance = this;
		setFullScreen(true);
	}
	
	private void setFullScreen(boolean mode){
		super.setFullScreenMode(mode);
	}
	
	private void stepProgress(){
		if(loading){
			if(progress < progressMax){
				progress++;
			}
			lastPaint = System.currentTimeMillis();
			repaint();
			serviceRepaints();
		}
		
	}
	private void loadSplash(){
		loading = true;
		progressMax = 3;
		progress =0;
		
		stepProgress();	
		
		splashImage = ResourceManager.getInstance().loadImage("zed.png");          		
  		
  		splashHeight = splashImage.getHeight();
  		splashX = 88 - (splashWidth>>1);
  		splashY = 110 - (splashHeight>>1);
  		
  		stepProgress();
  		
		loading = false;
	}
	
	private static void clearSplash(){
		splashImage = null;
  		System.gc();
	}
	
	private void loadFonts(){
		loading = true;
		progressMax = 10;
		progress = 0;
		
		stepProgress();
		String[] fonts = new String[2];
		fonts[0] = "f2.pifont";
        fonts[1] = "f1.ajofont";
        ResourceManager.getInstance().preload(fonts);
		
		stepProgress();
		byte[] fontData = ResourceManager.getInstance().loadBytes("f1.ajofont");
		fontLarge = BitmapFont.load(fontData);
		ResourceManager.getInstance().release("f1.ajofont");
		stepProgress();
		
		fontSmall = GameScreen.fontLarge;
		fontSmall.spacing++;
		
		stepProgress();
		stepProgress();
		
		loading = false;
	}
	
	public static void clearFonts(){
		fontSmall = null;
		fontLarge = null;
		System.gc();
	}
	
	private void loadMenuAssets(){
		if(menuLoaded){
			return;
		}
		loading = true;
		stepProgress();
		String[] menuAssets = new String[3];
		menuAssets[0] = "fuente.nfont";
		menuAssets[1] = "menu.ajo";
		menuAssets[2] = "flechas.aej";
		ResourceManager.getInstance().preload(menuAssets);
		stepProgress();
		byte[] arrowData = ResourceManager.getInstance().loadBytes("flechas.ajo");
		arrowSprites = new SpriteSet(arrowData, 0);
		ResourceManager.getInstance().release("flechas.aej");
		stepProgress();
		
		menuLoaded = true;
		progress = progressMax;
		stepProgress();
	}
	
	public final void releaseMenu(){
		collectGarbage();
		menuLoaded = false;
	}
	
	private void loadPlayerAssets(){
		if(playerAssetsLoaded){
			return;
		}
		try{
		progressMax = 15;
		progress = 0;
		loading = true;	
		stepProgress();
		if(Player.introAnimation==null){
			Player.loadAssets();
			stepProgress();
		}
		progress = progressMax;	
		playerAssetsLoaded = true;	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void releasePlayerAssets(){
		collectGarbage();
		playerAssetsLoaded = false;
	}
	
	private void loadBanners(){
		String[] levelAssets = new String[9];
		levelAssets[0] = "handrail.png";
		levelAssets[1] = "lamp.png";
		levelAssets[2] = "pipe.png";
		levelAssets[3] = "bush.png";
		levelAssets[4] = "cactus.png";
		levelAssets[5] = "semaforo.png";
		levelAssets[6] = "timeut.png";
		levelAssets[7] = "yeah.ajo";
		levelAssets[8] = "farola.png";
		ResourceManager.getInstance().preload(levelAssets);
		bannerTop = ResourceManager.getInstance().loadImage("banner.png");
		bannerBottom = ResourceManager.getInstance().loadImage("banner2.png");
	}
	
	public final void releaseBanners(){
		collectGarbage();
		bannerTop = null;
		bannerBottom = null;
	}
	
	private static void loadLevel(int id){
		try{
			
			String filename = new StringBuffer().append("l").append(id).append(".dat").toString();
			byte[] levelData = ResourceManager.getInstance().loadBytes(filename);
			ByteArrayInputStream in = new ByteArrayInputStream(levelData);
			DataInputStream data = new DataInputStream(in);
			
			Track.entityCount = 0;
			
			//tamaño mapa
			tileColumns = data.readShort()/8;
			mapWidth = tileColumns*16;
			mapTiles = null;
			collectGarbage();
			mapTiles = new byte[tileColumns*8];
			for(int c=0; c<tileColumns; c++){
				for(int r=0;r<8;r++){
					mapTiles[c+r*tileColumns] = data.readByte();
				}
			}
			
			if(data.readShort()!=128){
				System.out.println("algo mal aqui");
			}
			
			backgroundTiles = null;
			collectGarbage();
			backgroundTiles = new byte[128];
			for(int c=0; c<16; c++){
				for(int r=0; r<8; r++){
					backgroundTiles[c+r*16] = data.readByte();
				}
			}
			
			//personajes
			Track.activeStart = 0;
			
			Track.activeEnd = 0;
			Track.entityCount = data.readShort();
			Track.entityCount/=4;	
			Track.entities = null;
			collectGarbage();
			Track.entities = new byte[Track.entityCount*4];
			
			
			savedEntities = null;
			collectGarbage();
			savedEntityCount = Track.entityCount;
			savedEntities = new byte[Track.entityCount*4];
			
			for(int c=0; c<Track.entityCount; c++){
				Track.entities[c*4+0] = data.readByte();
				Track.entities[c*4+1] = data.readByte();
				Track.entities[c*4+2] = data.readByte();
				Track.entities[c*4+3] = data.readByte();
				savedEntities[c*4+0] = Track.entities[c*4+0];
				savedEntities[c*4+1] = Track.entities[c*4+1];
				savedEntities[c*4+2] = Track.entities[c*4+2];
				savedEntities[c*4+3] = Track.entities[c*4+3];
			}
			
			short hazardFlagCount;
			Track.hazardFlags = new byte[hazardFlagCount=data.readShort()];
			
			savedHazardFlagCount = hazardFlagCount;
			savedHazardFlags = null;
			collectGarbage();
			savedHazardFlags = new byte[savedHazardFlagCount];
			
			for(int c=0; c<hazardFlagCount; c++){
				Track.hazardFlags[c] = data.readByte();
				savedHazardFlags[c] = Track.hazardFlags[c];
			}
			
			tileIds = new byte[data.readByte()];
			tilePalettes = new byte[tileIds.length];
			for(int c=0; c<tileIds.length; c++){
				tileIds[c] = data.readByte();
			}
			for(int c=0; c<tileIds.length; c++){
				tilePalettes[c] = 0;
			}
			
			
			in.close();
			data.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void buildLevel(int id){
		tileStarts = null;
		tileSprites = null;
		tileSheets = null;
		collectGarbage();
		loadLevel(id);
		stepProgress();
		loadBanners();
		stepProgress();
		tileSprites = new SpriteSet[tileIds.length];
		int totalSprites = 0;
		tileStarts = new byte[tileIds.length];
		collectGarbage();
		for(int c=0; c<tileIds.length; c++){
			final String filename = new StringBuffer().append("ts").append(tileIds[c]).append(".ajo").toString();
			final byte[] sheetData = ResourceManager.getInstance().loadBytes(filename);
			tileSprites[c] = new SpriteSet(sheetData, 0);
			tileStarts[c] = (byte)totalSprites;
			totalSprites+=tileSprites[c].framesPerSet;
			tileSprites[c].setCurrentSet(tilePalettes[c]);
		}
		totalSprites++;
		int sheet = 0;
		tileSheets = new byte[totalSprites];
		tileBehaviour = new byte[totalSprites];
		
		collectGarbage();
		stepProgress();
		for(int c=0; c<totalSprites; c++){
			int solidBit = 0;
			if((sheet+1)<tileStarts.length&&c>tileStarts[sheet+1]){
				sheet++;
			}
			if(((c-tileStarts[sheet]-1)<solidTileCounts[sheet])&&c!=0){
				solidBit = 128;
			}
			tileSheets[c] = (byte)(sheet|solidBit);
			tileBehaviour[c] = (c==0)?0:tileFlag(sheet,c-tileStarts[sheet]-1);
		}
		resetGame();
	}
	 
	private static void releaseLevel(){
		Track.entitySprites = null;
		Track.itemSprites = null;
		Track.effectSprites = null;
		mapBuffer = null;
		mapGraphics = null;
		
		mapTiles = null;
		backgroundTiles = null;
		Track.entities = null;
		Track.hazardFlags = null;
		tileSprites = null;
		
		Track.itemSprites = null;
		Track.entities = null;
		backgroundTiles = null;
		mapTiles = null;
		Track.hazardFlags = null;
		
		collectGarbage();
	}
	
	private static void hideCollectedEntities(){
		if(Track.entities==null){
			return;
		}
		for(int c=0;c<Track.entityCount; c++){
			if(Track.entities[c*4+2]==6){
				for(int i=0;i<3; i++){
					if((Track.entities[c*4+0]&0xff)==(Player.collected[levelIndex*3+i]&0xff)){
						Track.entities[c*4+0] = -6;
						// keeps the entity list ordered by position
						int f = c;
						while(f<Track.entityCount-1&&(Track.entities[f*4+0]&0xff)>(Track.entities[(f+1)*4+0]&0xff)){
							Track.swapEntities(f,f+1);
							f++;
						}
						c--;
						break;
					}
				}
			}
		}
	}
	
	public static void restoreLevel(){
		loading = true;
		progressMax = 4;
		progress = 0;
		Track.entityCount = savedEntityCount;
		Track.entities = null;
		Track.entities = new byte[Track.entityCount*4];
		for(int c=0; c<Track.entityCount; c++){
			Track.entities[c*4+0] = savedEntities[c*4+0];
			Track.entities[c*4+1] = savedEntities[c*4+1];
			Track.entities[c*4+2] = savedEntities[c*4+2];
			Track.entities[c*4+3] = savedEntities[c*4+3];
		}
		Track.hazardFlags = new byte[savedHazardFlagCount];
		for(int c=0; c<savedHazardFlagCount; c++){
			Track.hazardFlags[c] = savedHazardFlags[c];
		}
		instance.stepProgress();
		hideCollectedEntities();
		buildMapBuffer();
		Player.hovering = false;
		Player.powerTime = 0;
		Player.powered = false;
		lastTimestamp = System.currentTimeMillis();
		Player.state = 1;
		Player.hitCount = 0;
		Player.speedX = 0;
		instance.stepProgress();
		upKeyHeld = false;
		leftKeyHeld = false;
		upKeyPressed = false;
		rightKeyHeld = false;
		downKeyHeld = false;
		downKeyPressed = false;
		Player.facingLeft = false;
		cameraPos = Player.fixedX;
		instance.stepProgress();
		Track.startTime = lastTimestamp;
		Track.pausedTime = 0;
		if(isRecordRun()){
			Track.timeTrial = true;
		}
		scoreA = 0;
		scoreB = 0;
		scoreC = 0;
		scoreD = 0;
		scoreE = 0;
		instance.stepProgress();
		loading = false;
	}
	
	private static void loadLanguage(int id, boolean save){
		if(save){
			Mid.countryIndex = id;
			Mid.saveState();
		}
		String filename = new StringBuffer().append("lang").append(Mid.languageTags[Mid.countryIndex]).append(".dat").toString();
		texts = readLines(filename);
		if(Mid.mgInfoUrl!=null){
			int find = texts[41].indexOf("$MGINFOURL");
			texts[41] = texts[41].substring(0,find)+" "+Mid.mgInfoUrl.substring(0,14).toUpperCase()+" "+Mid.mgInfoUrl.substring(14).toUpperCase();
		}
	}
	
	private static String replaceAll(String source, String pattern, String replacement) {
    if(source.length()==0){
    	return source;
    }
    int patternLength = pattern.length();
    if(patternLength==0){
    	return source;
    }
    StringBuffer sb = new StringBuffer();
    int idx;
    
    while((idx=source.indexOf(pattern))!=-1){
        if(idx!=0){
        	sb.append(source.substring(0,idx-patternLength+pattern.length())+replacement);
        }else{
        	sb.append(replacement);
        }
        source = source.substring(idx+patternLength);
    }
    sb.append(source);
    return sb.toString();
}
	
	private static String[] readLines(String file){
		  try {
		  byte[] data = ResourceManager.getInstance().loadBytes(file);
		 
		   Vector lines = new Vector();
		   ByteArrayInputStream in = new ByteArrayInputStream(data);
		    ByteArrayOutputStream stringOut = new ByteArrayOutputStream();
		    int nextByte;
		    while((nextByte=in.read())!=-1){
		     
		     stringOut.write(nextByte);
		     if(nextByte==0x0A){
		      lines.addElement(new String(stringOut.toByteArray(),"UTF-8"));
		      stringOut.reset();
		     }
		     
		    }
		  
		   String[] dataLines = new String[lines.size()];
		   
		   for (int i = 0; i<lines.size(); i++) {
		    dataLines[i] = (String)lines.elementAt(i);
		    if(dataLines[i].endsWith("\r\n")){
		     dataLines[i] = dataLines[i].substring(0,dataLines[i].length()-2);
		    }
		    dataLines[i] = replaceAll(dataLines[i],"^","\n");
		   }
		   return dataLines;
		  } catch (Exception e) {
		   return null;
		  }
		 }
	
	private static void saveState(){
		try{
			int saveLength = 9+Player.collected.length/4;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(byteOut);
			int[] saveData = new int[saveLength];
			saveData[0] = Player.saveMarker;
			saveData[1] = Player.maxLevel;
			saveData[2] = Player.lives;
			saveData[3] = Player.score;
			saveData[4] = Player.collectibles;
			saveData[5] = Player.bestRecord;
			saveData[6] = (int)(Player.playTime&0xFFFFFFFF);
			saveData[7] = (int)(Player.playTime>>>32);
			saveData[8] = Player.currentLevel;
			
			for(int c=0;c<Player.collected.length; c+=4){
				saveData[9+c/4] = 
							  (Player.collected[c+0]&0xff)<<24
							| (Player.collected[c+1]&0xff)<<16
							| (Player.collected[c+2]&0xff)<<8
							| (Player.collected[c+3]&0xff)<<0;
				
			}
              
			data.writeInt(saveData.length);

			for(int index=0;index<saveData.length;index++){
				data.writeInt(saveData[index]);
			}
			Mid.saveStream("sgotr",byteOut);

			data.close();
			byteOut.close();       
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static boolean loadState(){
		int[] loadData = null;
		
		DataInputStream data = Mid.openRecord("sgotr");
		
		if(data==null){
			Player.saveMarker = -1;
			Player.bestRecord = -1;
			Player.maxLevel = 0;
			Player.lives = -1;
			Player.score = 0;
			Player.playTime = 0;
			Player.collectibles = 0;
			Player.currentLevel = 0;
			Player.collected = new byte[64];
			return false;
		}
			try{
				loadData = new int[data.readInt()];
				int c=0;
				while(data.available()>0){
					loadData[c] = data.readInt();
					c++;
				}
			}catch(IOException e){
				
			}
		if(loadData==null){
			Player.saveMarker = -1;
			Player.bestRecord = -1;
			Player.maxLevel = 0;
			Player.lives = -1;
			Player.score = 0;
			Player.playTime = 0;
			Player.collectibles = 0;
			Player.currentLevel = 0;
			Player.collected = new byte[64];
			return false;
		}
		
		
		if(loadData[0]==-1){
			Player.saveMarker = loadData[0];
		}
		Player.maxLevel = loadData[1];
		Player.lives = loadData[2];
		Player.score = loadData[3];
		Player.collectibles = loadData[4];
		Player.bestRecord = loadData[5];
		Player.playTime = ((long)loadData[6]&0xFFFFFFFFL)|((long)loadData[7]<<32&0xFFFFFFFF00000000L);
		Player.currentLevel = loadData[8];
		if(Player.currentLevel<levelCount)
			levelIndex = Player.currentLevel;
		
		if(Player.lives==-1){
			Player.score = 0;
			Player.playTime = 0;
			Player.currentLevel = 0;
			Player.lives = -1;
			Player.collectibles = 0;
			Player.collected = new byte[(loadData.length-9)*4];
			return false;
		}
		
		int[] loadCopy = new int[loadData.length-9];
		System.arraycopy(loadData,9,loadCopy,0,loadData.length-9);
		Player.collected = new byte[(loadData.length-9)*4];
		for(int c=0;c<Player.collected.length; c+=4){
			Player.collected[c+3] = (byte)((loadCopy[c/4]&(0x000000FF)));
			Player.collected[c+2] = (byte)((loadCopy[c/4]&(0x0000FF00))>>>8);
			Player.collected[c+1] = (byte)((loadCopy[c/4]&(0x00FF0000))>>>16);
			Player.collected[c+0] = (byte)((loadCopy[c/4]&(0xFF000000))>>>24);
		}
		return true;
	}
	
	private static void resetProgress(){
		Player.score = 0;
		Player.playTime = 0;
		Player.collectibles = 0;
		Player.currentLevel = 0;
		Player.lives = 3;
		saveState();
	}
	
	private static void resetAllProgress(){
		Player.lives = 3;
		Player.score = 0;
		Player.playTime = 0;
		Player.collectibles = 0;
		Player.currentLevel = 0;
		for(int i=0;i<Player.collected.length; i++){
			Player.collected[i] = 0;
		}
		Player.maxLevel = 0;
		if(Mid.cheatsEnabled){
			Player.maxLevel = levelCount-1;
		}
		levelIndex = 0;
		saveState();
	}
	
	private static void updateHighScores(int points){
		highScores = new int[5];
		try{
			DataInputStream data = Mid.openRecord("lhp51_otr");
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream scoreData = new DataOutputStream(byteOut);
			if(data!=null){
				for(int c=0; c<highScores.length; c++){
					highScores[c] = data.readInt();
					if(points>highScores[c]){
						int backup = highScores[c];
						highScores[c] = points;
						points = backup;
					}
					scoreData.writeInt(highScores[c]);
				}
			}else{
				if(points<0){
					points = 0;
				}
				scoreData.writeInt(points);
				highScores[0] = points;
				for(int i=1; i<highScores.length;i++){
					scoreData.writeInt(0);
				}
				
			}
			
			Mid.saveStream("lhp51_otr",byteOut);
			scoreData.close();
			byteOut.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}
	
	
	public final void showNotify() {
        keys.discardPending();
        clearKeyPresses();
        clearAllKeys();
        Dialog.lastKey = -1;
        if(gameState==4&&!loading){
    		gameState = 6;
    		setMenu((byte)9,(byte)1);
    	}
	}
	
	public final void hideNotify() {
		pausedAt = lastPaint;
        keys.discardPending();
        clearKeyPresses();
        clearAllKeys();		
		Dialog.lastKey = -1;
		if(gameState==2){
			pauseStart = System.currentTimeMillis()-pauseStart;
		}
        if((gameState==4||gameState==2||gameState==3)&&!loading){
        	prevGameState = gameState;
    		gameState = 6;
    		setMenu((byte)9,(byte)1);
    	}
	}
	
    public final void paint(Graphics graphics) {
    	
    	long sinceLastPaint = System.currentTimeMillis()-lastPaint;
        
    	if(sinceLastPaint>4000&&lastPaint!=-1){
        	hideNotify();
        }
    	lastPaint = System.currentTimeMillis();
    	screenGraphics = graphics;
    	
        try {
	            drawFrame(screenGraphics);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
	
	private void drawFrame(Graphics graphics){
		
		if(!running) {
	        graphics.setColor(0x000000);
	        graphics.fillRect(0,0,176,220);
	        return;
        }
		
		
		if(loading){
			drawProgress(graphics);
			if(progress>=progressMax){
				loading = false;
			}
			return;
		}
		
		if(skipFrame){
			return;
		}
		
		if (dialog!=null) {
			dialog.paint(graphics);
			return;
		}
		
		switch (screenState){
			case 0:
				drawSplash(graphics);
			break;
			case 2:
				if(menuId==8){
					drawBackground(graphics,false);
					if(levelIndex<Player.maxLevel){
						arrowSprites.drawFrameImage(graphics,0,176/2,highlightTop,(byte)0);
					}
					if(levelIndex>0){
						arrowSprites.drawFrameImage(graphics,1,176/2,highlightBottom+7,(byte)0);
					}
					drawBlinkText(graphics,fontLarge,texts[68]+" "+(levelIndex+1),176/2,220/2,false);
					drawSoftKeys(graphics,softKeyMask);
					break;
				}
				drawBackground(graphics,false);
				if(menuId==0){
					drawBlinkText(graphics,GameScreen.fontLarge,"PLANET 51 OTR",176/2,1,false);
				}
				drawMenu(graphics);
				graphics.setClip(0,0,176,220);
			break;
			
			case 3:
				switch(gameState){
					case 1:
						drawLevelIntro(graphics);
						if(levelLoaded){
							GameScreen.fontLarge.setStyle(2);
							drawBlinkText(graphics,GameScreen.fontLarge,texts[67],176/2,220-44,true);
							GameScreen.fontLarge.setStyle(0);
						}
					break;
					
					case 3:
						drawStripes(graphics);
					break;
					case 4:
						graphics.setColor(0);
						graphics.fillRect(0,0,176,220);
						graphics.setClip(0,0,176,220);
						graphics.drawImage(bannerTop,0,0,0);
						graphics.drawImage(bannerBottom,0,220-bannerBottom.getHeight(),0);
						
						if(Player.lives<0){
							return;
						}
                    	if(Track.timeTrial&&Track.timeLeft>=0&&Track.timeLeft<10240&&Track.timeLeft>9140L&&shakeStart==0L){
                            savedViewY = viewY;
                            shakeStart = gameTime;
                        }
                        if(shakeStart!=0L){
                        	if(gameTime-shakeStart<1100L){
                        		if(viewY<(savedViewY+10)){
                        			viewY+=10;
                        		}else{
                        			viewY-=12;
                        		}
                        	}else{
                        		viewY = savedViewY;
                        		shakeStart = 0L;
                        	}
                        }
						drawMapLayer(graphics);
						graphics.translate(-graphics.getTranslateX(),-graphics.getTranslateY());
						graphics.setClip(viewX,clipY,viewWidth,viewHeight-((-viewY)+clipY));
						graphics.setClip(0,0,176,220);
						Track.drawEntities(graphics);
						Player.draw(graphics);
						Track.drawForeground(graphics);
						Track.drawEffects(graphics);
						Track.drawOverlay(graphics);
						
						graphics.setClip(0,0,176,220);
						drawHud(graphics);
						
						drawCursor(graphics,176,220-50);
						graphics.setClip(0,0,176,220);
						graphics.drawImage(bannerTop,0,0,0);
						graphics.drawImage(bannerBottom,0,220-bannerBottom.getHeight(),0);

				 	break;
					case 5:
						graphics.setColor(0);
						graphics.fillRect(0,0,176,220);
						drawMapLayer(graphics);
						
						if(Player.exitTimer>0){
							graphics.setClip(viewX,clipY,viewWidth,Player.exitY-16-((-viewY)+clipY));
						}else{
							graphics.setClip(viewX,clipY,viewWidth,viewHeight);
						}
						
						Player.state = 18;
						
						if(!isRecordRun()||Track.timeLeft>>10>=Track.targetTime){
							GameScreen.fontLarge.setStyle(2);
							drawBlinkText(graphics,GameScreen.fontLarge,"YEAH!!!",176/2,220/2-37,true);
							GameScreen.fontLarge.setStyle(0);
						}
						Player.draw(graphics);
						
						graphics.setClip(0,0,176,220);
						Track.drawEffects(graphics);
						if(showHud){
							drawHud(graphics);
						}
					break;
				 	case 6:
						graphics.setColor(0x1111);
						graphics.fillRect(0,0,176,220);
						
						drawGradient(graphics,0,220);
						 
						drawMenu(graphics);
					break;
					case 8:
						drawEnd(graphics);
						break;
				}
			break;
		}
		
		if(cheatMode){
			graphics.setColor(0xff0000);
			graphics.fillRect(0,0,5,5);
		}
	}
	
	private void drawSplash(Graphics graphics){
		splashDrawn = false;
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,176,220);
		switch(splashStep){
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,176,220);
				if(splashImage!=null){
					graphics.drawImage(splashImage,splashX,splashY,20);
				}
			break;
			case 2:
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,176,220);	
			break;			
		}
		splashDrawn = true;
	}
	
	private void drawMenu(Graphics graphics){
		
		graphics.setClip(0,0,176,220);
		GameScreen.fontLarge.setStyle(1);
		if (menuId == 3) {
				GameScreen.fontLarge.drawText(graphics,Mid.languageTitles[Mid.countryIndex],0,0,176,8,3);
		}else if(menuId!=0){
			GameScreen.fontLarge.drawText(graphics,texts[menuId],0,0,176,8,3);
		}
		GameScreen.fontLarge.setStyle(0);
		int textY = listTop;
		if(menuId==0){
			textY+=8;
		}
		
		if(menuId==0&&(listClipTop>3||listClipBottom<(3+menuEntries.length*12))){
			graphics.setClip(0,listClipTop+12,176,listClipBottom-listClipTop-12-3);
		}
		
		for(int off=firstVisible;off<=lastVisible;off++){
			
			if(off==selectedIndex){
				if(menuId==3){
					Mid.languageNames[menuEntries[off]].length();
				}else{
					texts[menuEntries[off]].length();
					texts[menuEntries[off]].length();
				}
				int markerX = (menuId==3)?18:(176/2)-(texts[menuEntries[off]].length()*8)-14;
				if(markerX<14){
					markerX=14;
				}
				
				if(menuId!=0||menuId==0){
					drawMarker(graphics,markerX,textY+6);
				}
				
				GameScreen.fontLarge.setStyle(1);
			}
			graphics.setClip(0,0,176,220);
			if(menuId==3){
				GameScreen.fontLarge.drawString(graphics,Mid.languageNames[off],176/2,textY,17);
			}else if(menuId==0){
				if(menuId==0&&(listClipTop>3||listClipBottom<(3+menuEntries.length*12))){
					graphics.setClip(0,3+listClipTop+12,176,listClipBottom-listClipTop-12-3);
				}
				
				GameScreen.fontLarge.drawString(graphics,texts[menuEntries[off]],176/2,textY,17);
			}else{
				GameScreen.fontLarge.drawString(graphics,texts[menuEntries[off]],176/2,textY,17);
			}
			textY+=GameScreen.fontLarge.height+2;
			GameScreen.fontLarge.setStyle(0);
		}
		
		int arrowX = 176/2;
		if(menuId==0){
			arrowX = 44;
		}
		
		if(firstVisible>0){
			arrowSprites.drawFrameImage(graphics,0,arrowX,listTop-arrowSprites.getFrameHeight(0)-2,(byte)0);
		}
		
		if(lastVisible+1<menuEntries.length){
			arrowSprites.drawFrameImage(graphics,1,arrowX,textY,(byte)0);
		}
		
		if(menuId==0){
			graphics.setClip(0,0,176,220);	
		}
		
		drawSoftKeys(graphics,softKeyMask);
		
	}
	
	public static void drawBackground(Graphics graphics,boolean mini){
		graphics.setColor(0x6ab6ff);
		graphics.fillRect(0,0,176,220);
		
		if(menuId==0&&!mini){
			graphics.setColor(0xddeeff);
			graphics.fillRect(0,listClipTop+7,176,listClipBottom-listClipTop-7);
			//pintado de linas limite lista
			if(listClipTop==listClipBottom){
				return;
			}
			graphics.setColor(0xffffff);
			graphics.drawLine(0,listClipTop+7,176,listClipTop+7);
			graphics.setColor(0xdddddd);
			graphics.drawLine(0,listClipBottom,176,listClipBottom);
		}else{
			graphics.setColor(0xddeeff);
			graphics.fillRect(0,highlightTop+7,176,highlightBottom-highlightTop-7);
			//pintado de linas limite lista
			if(highlightTop==highlightBottom){
				return;
			}
			graphics.setColor(0xffffff);
			graphics.drawLine(0,highlightTop+7,176,highlightTop+7);
			graphics.setColor(0xdddddd);
			graphics.drawLine(0,highlightBottom,176,highlightBottom);
		}
		
	}
	
	public static void drawPanel(Graphics graphics){
		graphics.setColor(0x6ab6ff);
		graphics.fillRect(0,0,176,220);
		graphics.setColor(0xddeeff);
		graphics.fillRect(0,panelTop,176,panelBottom-panelTop);
		//pintado de linas limite lista
		if(panelTop==panelBottom){
			return;
		}
		graphics.setColor(0xffffff);
		graphics.drawLine(0,panelTop,176,panelTop);                   
		graphics.setColor(0xdddddd);
		graphics.drawLine(0,panelBottom,176,panelBottom);
	}
	
	private static void drawMarker(Graphics graphics,int mx,int my){
		graphics.setColor(0x11cc00);
		graphics.fillRoundRect(mx,my-3,5,5,360,360);
	}
	
	public static void drawSoftKeys(Graphics graphics,int state){
		GameScreen.fontSmall.setStyle(1);
		if((state&1)==1){
			GameScreen.fontSmall.drawString(graphics,texts[36],8,212,36);
		}
		if((state&2)==2){
			GameScreen.fontSmall.drawString(graphics,texts[37],168,212,40);
		}
		if((state&4)==4){
			GameScreen.fontSmall.drawString(graphics,texts[38],168,212,40);
		}
		if((state&8)==8){
			GameScreen.fontSmall.drawString(graphics,texts[39],168,212,40);
		}
		if((state&0x10)==16){
			GameScreen.fontSmall.drawString(graphics,texts[63],8,212,36);
		}
		if((state&0x20)==32){
			GameScreen.fontSmall.drawString(graphics,texts[17],168,212,40);
		}
		GameScreen.fontSmall.setStyle(0);
	}
	
	private void drawStripes(Graphics graphics){
		int y;
		graphics.setClip(0,0,176,220);
		graphics.setColor(0);
		for(y=0;y<220;y+=15){
			graphics.fillRect(0,y,176,1);
			if(fadeStep>5){
				graphics.fillRect(0,y+1,176,2);
				if(fadeStep>10){
					graphics.fillRect(0,(y+1)+2,176,4);
					if(fadeStep>15){
						graphics.fillRect(0,((y+1)+2)+4,176,8);
						if(fadeStep>20){
							graphics.fillRect(0,0,176,220);
						}
					}
				}
			}
		}
	}
	
	private static void drawBlinkText(Graphics graphics,BitmapFont font,String text,int x,int y,boolean blink){
		graphics.setColor(0xffffff);
		graphics.setClip(0,0,176,220);
		if(blink){
			if(lastTimestamp%500<300){
				font.drawString(graphics,text,x,y,17);
			}
		}else{
			font.drawString(graphics,text,x,y,17);
		}
	}
	
	private static void drawProgress(Graphics graphics){
		graphics.setClip(0,0,176,220);
		graphics.setColor(0);
		graphics.fillRect(0,0,176,220);
		graphics.setColor(0x7700);
		graphics.fillRect(4,214,168,4);
		graphics.setColor(0xccffbb);
		graphics.fillRect(5,215,166,2);
		graphics.setColor(0x11cc00);
		graphics.fillRect(5,215,progress*166/progressMax,2);
	}
	

	private static void drawLevelIntro(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0,0,176,220);
		short[][] lines = null;
		char[] text = null;
		
		GameScreen.fontLarge.setStyle(1);
		GameScreen.fontLarge.drawString(graphics,texts[68]+" "+(levelIndex+1)+": ",176/2,7,3);
		
		text = texts[69+levelIndex].toCharArray();
		lines = GameScreen.fontLarge.wrapLines(text,166);
		GameScreen.fontLarge.drawLines(graphics,text,lines,5,15,166,1,0,2);
		GameScreen.fontLarge.setStyle(0);
		
		if(Player.introAnimation!=null){
			Player.introAnimation.drawAtTime(
			graphics,								
			0,
			System.currentTimeMillis(),							
			176/2,
			220/2,										
			(byte)0
			);
		}
		
	}
	
	
	private static void drawEnd(Graphics graphics){
		graphics.setColor(0);
        graphics.fillRect(0,0,176,220);
        GameScreen.fontLarge.setStyle(2);
	    if(lastLevel==levelCount-1&&Player.lives>=0){
	    	drawBlinkText(graphics,GameScreen.fontLarge,"YOU WIN",176/2,220/2,true);
	    	drawBlinkText(graphics,GameScreen.fontLarge,texts[67],176/2,220-20,true);	
	    }else{
            drawBlinkText(graphics,GameScreen.fontLarge,"GAME OVER",176/2,220/2,true);
            drawBlinkText(graphics,GameScreen.fontLarge,texts[67],176/2,94,true);
	    }
		GameScreen.fontLarge.setStyle(0);

	}
	
	private static void adjustLevelSelect(){
		if(upKeyPressed){
			levelIndex = (levelIndex+1)%(levelCount);
        	if(levelIndex>Player.maxLevel){
        		levelIndex = Player.maxLevel;	
        	}
		}
		if(downKeyPressed){
			levelIndex-=1;
        	if(levelIndex<0){
        		levelIndex = Player.maxLevel==levelCount-1?Player.maxLevel:0;
        	}
		}
	}
	
	private void advanceMenuSlide(){
		resetMenuLayout();
		if (slideStep < 9) {
			slideStep++;
		}
	}
	
	private void resetMenuLayout(){
		optionsY = 61;
		listClipTop = 3;
		listClipBottom = 3+(menuEntries.length)*12+8;
		slideStep = 9;
	}
	
	private static void drawGradient(Graphics graphics,int top,int bottom){
				
		int inc = (bottom-top)/8;
		int col = 0x1111;
		int v = 10;
		
		graphics.setClip(0,top,176,(bottom-top)+5);
		
		for (int a = 0; a<8; a++) {
			graphics.setColor(col);
			graphics.fillRect(0,top+a * inc,176,bottom-top);
			col = (blendColor(0x1111,v));	
			v+=5;
		}
		
		graphics.setClip(0,0,176,220);
	}
	
	private static int blendColor(int color1, int offset) {
		int r = (color1 & 0xFF) + offset;
		int g = ((color1 & 0xFF00) >> 8) + offset;
		int b = ((color1 & 0xFF0000) >> 16) + offset;
		int a = (color1 & 0xFF000000) >> 24;

			if (r > 255) r = 255;
			if (r < 0) r = 0;
			if (g > 255) g = 255;
			if (g < 0) g = 0;
			if (b > 255) b = 255;
			if (b < 0) b = 0;

			return (a &0xFF)<<24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
	}
	
	private static void drawTileColumn(Graphics graphics,int column,int mapColumn,boolean clip){
		if(clip){
			graphics.setClip(column*16,0,16,16*bufferRows);
		}
		graphics.translate(0,-16);
		for(int row=1; row<bufferRows+1; row++){
			int tile = backgroundTiles[row*16+(mapColumn&0xf)]&0xff;
			int flip;
			if(tile>=128){
				tile-=128;
				flip = 1;
			}else{
				flip = 0;
			}
			int sheet = tileSheets[tile]&0xf;
			if(tile>0){
				tileSprites[sheet].drawFrameImage(graphics,tile-tileStarts[sheet]-1,column*16,row*16,(byte)flip);
			}
			// the map layer keeps the background tile when the index is past the map
			if(row*tileColumns+mapColumn<mapTiles.length){
				tile = mapTiles[row*tileColumns+mapColumn]&0xff;
			}
			if(tile>=128){
				tile-=128;
				flip = 1;
			}else{
				flip = 0;
			}
			sheet = tileSheets[tile]&0xf;
			if(tile>0){
				tileSprites[sheet].drawFrameImage(graphics,tile-tileStarts[sheet]-1,column*16,row*16,(byte)flip);
			}
		}
		graphics.translate(0,16);
	}
	
	private static void drawTileCell(Graphics graphics,int column,int mapColumn,int row){
		graphics.translate(0,-16);
		int cellRow = row;
		if(row<0){
			cellRow = 0;
		}
		graphics.setClip(column*16,0,16,16*bufferRows);
		int tile = backgroundTiles[cellRow*16+(mapColumn&0xf)]&0xff;
		int flip;
		if(tile>=128){
			tile-=128;
			flip = 1;
		}else{
			flip = 0;
		}
		int sheet = tileSheets[tile]&0xf;
		if(tile>0){
			tileSprites[sheet].drawFrameImage(graphics,tile-tileStarts[sheet]-1,column*16,cellRow*16,(byte)flip);
		}
		tile = mapTiles[cellRow*tileColumns+mapColumn]&0xff;
		if(tile>=128){
			tile-=128;
			flip = 1;
		}else{
			flip = 0;
		}
		sheet = tileSheets[tile]&0xf;
		if(tile>0){
			tileSprites[sheet].drawFrameImage(graphics,tile-tileStarts[sheet]-1,column*16,cellRow*16,(byte)flip);
		}
		graphics.translate(0,16);
	}
	
	public static void drawMapRows(int mapColumn,int fromRow,int toRow){
		int column = (bufferOffset+mapColumn-firstMapColumn)%bufferColumns;
		if(fromRow<0){
			fromRow = 0;
		}
		if(toRow<0){
			toRow = 0;
		}
		for(int row=fromRow; row<=toRow; row++){
			drawTileCell(mapGraphics,column,mapColumn,row);
		}
	}
	
	public static void scrollMap(){
		boolean moved;
		do{
			if(cameraX/16<firstMapColumn){
				firstMapColumn--;
				bufferOffset--;
				if(bufferOffset<0){
					bufferOffset = bufferColumns-1;
				}
				drawTileColumn(mapGraphics,bufferOffset,firstMapColumn,true);
				moved = true;
			}else if(cameraX/16>firstMapColumn){
				firstMapColumn++;
				bufferOffset++;
				if(bufferOffset>bufferColumns){
					bufferOffset = 1;
				}
				if(mapBuffer==null){
					return;
				}
				drawTileColumn(mapGraphics,bufferOffset-1,firstMapColumn+(bufferColumns-1),true);
				moved = true;
			}else{
				moved = false;
			}
		}while(moved);
	}
	
	private static void drawCursor(Graphics g,int cursorX,int cursorY){
		int size = 4;
		int baseX = cursorX-size-2;
		int baseY = cursorY-size-2;
		g.setColor(0x4488bb);
		for(int c=0; c<4; c++){
			g.drawLine(baseX-c,baseY+4-c,baseX+c,baseY+4-c);
		}
		g.setColor(0xffffff);
		g.drawLine(baseX-4,baseY,baseX+4,baseY);
		g.drawLine(baseX-4,baseY,baseX,baseY+4);
    	g.drawLine(baseX+4,baseY,baseX,baseY+4);	
	}
	
	private static void drawMapLayer(Graphics graphics){
		if(compactLayout){
		}	
		int top = topMargin+extraHeight;
		
		if(mapBuffer==null){
			return;
		}
		
		int clipX = (cameraX%16);
		int bufferWidth = (bufferColumns-bufferOffset)<<4;
		
		if(clipX==0&&(cameraX/16)>firstMapColumn){ 
			clipX = 16;
		}
		int clipWidth;
		if((clipWidth=bufferWidth-clipX)<0){
			clipWidth = 0;
		}
		graphics.setClip(0,0,176,220);
		graphics.drawImage(mapBuffer,-(bufferOffset*16)-clipX+viewX,viewY+hudPadding,20);
		
		graphics.setClip(clipWidth+viewX,top,viewWidth-(bufferWidth-clipX),viewHeight);
		graphics.drawImage(mapBuffer,bufferWidth-clipX+viewX-1,viewY+hudPadding,20);
	}
	
	private static void drawHud(Graphics graphics){
		
		String lives = new StringBuffer().append("X").append(Player.lives).toString();
		String collectibles = new StringBuffer().append("").append(Player.collectibles).toString();
		String score = new StringBuffer().append("").append(Player.score).toString();
		
		Track.hudIcons.drawAnchored(graphics,0,20,topMargin+3,(byte)0,24);
		GameScreen.fontSmall.drawChars(graphics,lives.toCharArray(),32,topMargin+3,17);
		
		if(Player.hudMode==1&&Player.hasItem){
			Track.hudIcons.drawAnchored(graphics,6,110,topMargin+3,(byte)0,24);
		}else if(Player.hudMode==0){
			Track.hudIcons.drawAnchored(graphics,10,105,topMargin+3,(byte)0,24);
			GameScreen.fontSmall.drawChars(graphics,collectibles.toCharArray(),114,topMargin+3,17);
		}
		
		if(Track.timeTrial){
			if(Track.timeLeft>=0){
				String secondsText = new StringBuffer().append("").append(Track.seconds).toString();
				if(Track.seconds<10){
					secondsText = new StringBuffer().append("0").append(secondsText).toString();
				}
				GameScreen.fontSmall.drawString(graphics,new StringBuffer().append(Track.minutes).append(":").append(secondsText).toString(),150,topMargin+3,17);
				if((Track.timeLeft<10240||Track.timeLeft>=Track.timeLimit-5000)&&Track.timeLeft%1000<550&&Player.state!=18){
					GameScreen.fontLarge.setStyle(2);
					GameScreen.fontLarge.drawString(graphics,texts[66],176/2,83,3);
					GameScreen.fontLarge.setStyle(0);
				}
				return;
			}
			GameScreen.fontLarge.setStyle(2);
			GameScreen.fontLarge.drawString(graphics,texts[64],176/2,95,3);
			GameScreen.fontLarge.drawString(graphics,texts[65],176/2,125,3);
			GameScreen.fontLarge.setStyle(0);
			return;
		}
		GameScreen.fontSmall.drawChars(graphics,score.toCharArray(),150,topMargin+3,17);
	}
	
	private static void startLevel(){
		elapsedMs+=50;
		elapsedMs = 0;
		lastLevel = levelIndex;
		
		screenState = 3;
		prevGameState = gameState;
		gameState = 4;
		
		skipFrame = true;
		waitingStart = true;
		showHud = true;
		
		cameraPos = 0;
		Player.reset();
		Player.state = 4;
		Player.mode = 1;
		
		clearKeyPresses();
		
		Track.startTime = lastTimestamp;
		Track.pausedTime = 0;
    	Track.timeTrial = isRecordRun();
		
		if(getGameMode()==16){
			Track.autoScroll = true;
			Track.startHigh = true;
			Player.damage = 0;
			return;
		}
		Track.autoScroll = false;
		Track.startHigh = false;
		Player.damage = 400;
		Track.furthestColumn = 0;
		Track.invincible = false;
		Track.timeUp = false;
		Player.stunCount = 0;
	}
	
	private void reloadLevel(){
		releaseMenu();
		releasePlayerAssets();
		stepProgress();
		Player.loadAssets();
		stepProgress();
		collectGarbage();
		Track.loadLevel(levelIndex);
		stepProgress();
		collectGarbage();
		ResourceManager.getInstance().clearCache();
		collectGarbage();
		Player.fixedX = Player.startFixedX;
		Player.pixelX = (Player.fixedX>>8);
		stepProgress();
		buildMapBuffer();
		waitingStart = false;
		
		collectGarbage();
		lastTimestamp = System.currentTimeMillis();
		stepProgress();
	}
	
	private void updateGame(){
		// game time advances in fixed 50 ms steps
		gameTime+=50L;
		idleTime+=50L;
		processInput();

		switch(screenState){
			case 0:
			updateSplash();
			skipFrame = false;
			break;
			case 2:
			skipFrame = false;
			switch (menuId) {
				case 0:
					advanceMenuSlide();
				break;
				case 8:
					adjustLevelSelect();
				break;
			}
			break;
			case 3:
				switch(gameState){
					case 1:
						elapsedMs+=50;
						if(!levelLoaded){
							cameraPos = 0;
							cameraX = 0;
							skipFrame = true;
							lastLevel = levelIndex;								
							loading = true;
							progressMax = 14;
							progress = 0;
							
							buildLevel(levelIndex);
							Player.loadAssets();
							stepProgress();
							Track.loadLevel(levelIndex);
							skipFrame = false;
							ResourceManager.getInstance().clearCache();
							reloadLevel();
							
							progress = progressMax;
							stepProgress();
							
							levelLoaded = true;
							break;
						}
						if (fireKeyPressed) { 
							if(hasBonus()){
								gameState = 2;
								pauseStart = System.currentTimeMillis();
								Player.fixedX = Player.startFixedX;
								Player.pixelX = (Player.fixedX>>8);
								buildMapBuffer();
								waitingStart = false;
								skipFrame = false;
							}else{
								startLevel();
								buildMapBuffer();
								skipFrame = false;
								waitingStart = false;
							}
							levelLoaded = false;
						}
					break;
					case 3:
					
						if(!fadeDone){
							if(fadeStep<=25){
								fadeStep++;
								if(fadeStep==25){
									fadeDone = true;
								}
							}
						}
						if(fadeDone){
							fadeDone = false;
							fadeStep = 60;
							startLevel();
						}
					break;
					case 4:
						Player.playTime+=50L;
						if(Track.timeTrial){
							Track.updateTimer();
							if(Track.timeLeft<0){
								break;
							}
						}
						Track.update();
						Player.update();
						if(Player.lives<0){
							gameState = 8;
							screenState = 3;
						}
						if(Track.autoScroll){
							followCamera();
						}else{
							updateCameraTarget();
						}
						
						updateOffset();
					
						if(Player.mode==6||(Player.status==2&&Player.state!=6)){
							Player.loseLife();
						}
					break;
					case 5:
						if(Player.victoryTime>5000){
							finishLevel();
						}
						Player.updateVictory();
					break;
					case 8:
						if(!fireKeyPressed&&(pauseStart - lastTimestamp)<5000L){
							break;
						}
						returnToMenu();
					break;
					
					case 9:		
						releaseLevel();
						releaseBanners();
						loadMenuAssets();
						
						screenState = 2;
						menuId = 0;
						stackDepth = -1;
						setMenu((byte)0,(byte)33);
					break;
				}
			break;
	}
		clearKeyPresses();
	}
	
	private static void nextSplashStep(int step){
		splashTime = gameTime;
		splashStep += step;
	}
	
	private void updateSplash(){
		switch(splashStep){
			case 0:
				loadSplash();
				nextSplashStep(1);
			return;
			case 1:
				if(splashDrawn&&gameTime-splashTime>1000L){
					nextSplashStep(1);
					return;
				}
			break;			
			case 2:
				if(splashDrawn){
					nextSplashStep(1);
					return;
				}
			break;
			case 3:
				clearSplash();
				openMainMenu();
			break;
		}
	}
	
	private void setMenu(byte id,byte options){
		if(id==0){
			stackDepth = -1;
		}
		if(id == 9){
            stackDepth = -1;
        }
		if(id!=menuId&&(options&4)==4){
			pushMenu();
		}
		
		selectedIndex = 0;
		firstVisible = 0;
		
		menuId = id;
		
		menuEntries = menuTable[id];
		softKeyMask = options;
		
		layoutMenu();
	}
	
	/**
	 * Returns to the previous menu. Restores menu stack.
	 */
	private void popMenu(){
		
		firstVisible = (stackScroll[stackDepth]>>4);
		selectedIndex = (stackScroll[stackDepth]&0xf);
		
		menuId = stackMenuIds[stackDepth];
		
		menuEntries = menuTable[stackMenuIds[stackDepth]];

		softKeyMask = stackSoftKeys[stackDepth];
		
		layoutMenu();
		
		stackDepth--;
	}
	
    private void layoutMenu() {
        visibleCount = listHeight / (fontLarge.height+2);
        visibleCount = 6;
        if (visibleCount > menuEntries.length)
            visibleCount = menuEntries.length;
        int height = visibleCount * (fontLarge.height+2) - 2;
        
        listTop = 110 - (height>>1);
        highlightTop = listTop-7-3-8;
        highlightBottom = listTop+height+8;
        if(menuId==0){
        	listTop = 13;
        }
        
        updateVisibleRange();
    }
    
    private void pushMenu(){
		if(stackDepth>=3){
			return;
		}
		stackDepth++;
		stackMenuIds[stackDepth] = menuId;
		
		stackSoftKeys[stackDepth] = softKeyMask;
		stackScroll[stackDepth] = (byte)(firstVisible<<4);
		stackScroll[stackDepth] |= selectedIndex&0x0f;
	}
	
	private void updateVisibleRange() {
        lastVisible = firstVisible + visibleCount -1 < menuEntries.length
                ? firstVisible + visibleCount : menuEntries.length;
        lastVisible--;
    }
	
	public final void keyPressed(int keycode){
		keys.pressKey(keycode);
	}
	
	public final void keyReleased(int keycode){
		keys.releaseKey(keycode);
	}
	
	private void processInput(){
		if(keys==null){
			return;
		}
		while(keys.hasPending){
			char keycode = keys.nextChar();
			switch(keys.kind){
				case 0:
					checkCheat();
					dispatchKey(keycode);
					break;
				case 1:
					dispatchKeyRelease(keycode);
					break;
				default:
					continue;
			}
			keys.kind = -100;
		}
	}
	
	private void dispatchKeyRelease(char keycode){
		switch(screenState){
			case 2:
				return;
			case 3:
				handleKeyRelease(keycode);
				break;
		}
	}
	
	private static void handleKeyRelease(char keycode){
			switch(keycode){
				case '\u0003':
				case '4':
						leftKeyHeld = false;
				return;
				case '3':
						upKeyHeld = false;
				case '\u0004':
				case '6':
						rightKeyHeld = false;
				break;
				case '\u0005':
				case '2':
						upKeyHeld = false;
				return;
				case '\u0006':
				case '8':
						downKeyHeld = false;
				return;
				case '1':
						upKeyHeld = false;
						leftKeyHeld = false;
				return;
				case '7':
				return;
			}
	}
	private void dispatchKey(char keycode){
		switch(screenState){
			case 2:
				handleMenuKey(keycode);
			break;
			
			case 3:
				if (gameState != 6){
					handlePlayKey(keycode);
					return;
				}
				handleMenuKey(keycode);
			break;
		}
	}
	
	private static void clearKeyPresses(){
		fireKeyPressed = false;
		downKeyPressed = false;
		upKeyPressed = false;
	}
	
	private static void clearAllKeys(){
		downKeyPressed = false;
		upKeyPressed = false;
		fireKeyPressed = false;
		downKeyHeld = false;
		upKeyHeld = false;
		rightKeyHeld = false;
		leftKeyHeld = false;
		upFromPad = false;
	}
	
	private void handleMenuKey(char keycode) {
		switch (keycode) {
			case '\0':
			case '\u0002':
			case '5':
				switch(menuId){
					case 8:
						Player.currentLevel = levelIndex;
						saveState();
						Player.loadAssets();
						screenState = 3;
						gameState = 1;
					return;
					case 0:
						if (listClipBottom < (3+(menuEntries.length)*12+8)) {
							resetMenuLayout();
							return;
						}
						if (selectedIndex >= 0 && selectedIndex < menuEntries.length) {
							handleAction(menuEntries[selectedIndex]);
						}
					break;
					default:
						if (selectedIndex >= 0 && selectedIndex < menuEntries.length) {
							handleAction(menuEntries[selectedIndex]);
						}
					break;
				}
			break;
			case '\u0001':
				switch(screenState){
					case 2:
						if(menuId==8&&(softKeyMask&2)==2){
							loadMenuAssets();
							screenState = 2;
							stackDepth = -1;
							setMenu((byte)0,(byte)33);
							break;
						}
						if(menuId==0){
							idleTime = 0;
							if(Dialog.show(1,3,texts[42].toCharArray(),texts[17].toCharArray(),fontLarge,this,3)==1){
								running = false;
								return;
							}
							setMenu((byte)0,(byte)33);
							break;
						}
						if(stackDepth>=0){
							popMenu();
						}
					return;
					case 3:
						if(menuId==4){
							setMenu((byte)9,(byte)1);
							break;
						}
						if(menuId!=9&&stackDepth>=0){
							popMenu();
						}
					return;
					default:
					return;
				}
				break;
			case '\u0003':
			case '4':
				return;
			case '\u0004':
			case '6':
				return;
			case '\u0005':
			case '2':
				selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                if (selectedIndex <= firstVisible) {
                    firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                    updateVisibleRange();
                }
                if(menuId==8){
					upKeyPressed = true;
					return;
				}
            break;
            case '\u0006':
            case '8':
				selectedIndex = selectedIndex + 1 < menuEntries.length ? selectedIndex + 1 : menuEntries.length - 1;
                if (selectedIndex >= lastVisible && menuEntries.length > lastVisible+1) {
                    firstVisible = firstVisible + 1 < menuEntries.length - visibleCount ? firstVisible + 1 : menuEntries.length - visibleCount;
                    updateVisibleRange();
                }
                if(menuId==8){
					downKeyPressed = true;
					return;
				}
        	break;
        }
    }
	
    private void handleAction(int option){
    	if(menuId==3){
    		loadLanguage(selectedIndex,true);
    		if(stackDepth>=0){
    			popMenu();
    			return;
    		}
    		setMenu((byte)0,(byte)33);
    		return;
    	}
		switch(option){
			case 10:	
            	if(loadState()){
        			setMenu((byte)1,(byte)5);
            	}else{
            		loadPlayerAssets();
            		resetAllProgress();
            		setMenu((byte)8,(byte)5);
            	}
			break;
			case 11:
				setMenu((byte)2,(byte)5);
			break;
			case 13:
				updateHighScores(-1);
                Dialog.show(4,4,texts[13].toCharArray(),texts[13].toCharArray(),fontSmall,this,1);
			return;
			case 14:
                Dialog.show(0,3,texts[41].toCharArray(),texts[14].toCharArray(),fontSmall,this,4);
				setMenu((byte)0,(byte)33);
        	break;
			case 15:
				setMenu((byte)5,(byte)5);
			break;
			case 16:
				Dialog.show(0,3,(texts[0]+"\n"+"V "+Mid.version+texts[33]).toCharArray(),texts[16].toCharArray(),fontSmall,this,4);
			return;
            case 17:
                idleTime = 0;
                if(Dialog.show(1,3,texts[42].toCharArray(),texts[17].toCharArray(),fontLarge,this,3)==1){
                	running = false;
                	return;
                }
                setMenu((byte)0,(byte)33);
            return;
			case 18:
				if(Dialog.show(1,3,texts[20].toCharArray(),texts[18].toCharArray(),fontLarge,this,3)==1){
					idleTime = 0;
					resetAllProgress();
					loadPlayerAssets();
					setMenu((byte)8,(byte)5);
				}
			return;
			case 19:
				idleTime = 0;
				loadPlayerAssets();
				setMenu((byte)8,(byte)5);
			break;
			case 22:
				setMenu((byte)3,(byte)5);
			break;
			case 27:
				Dialog.show(0,3,texts[30].toCharArray(),texts[27].toCharArray(),fontSmall,this,4);
			return;
			case 28:
				Dialog.show(0,3,texts[31].toCharArray(),texts[28].toCharArray(),fontSmall,this,4);
			return;
			case 29:
				Dialog.show(0,3,texts[32].toCharArray(),texts[29].toCharArray(),fontSmall,this,4);
			return;
			case 34:
				if(prevGameState==2){
					pauseStart = System.currentTimeMillis()-pauseStart;
					gameState = 2;
					return;
				}
				if(prevGameState==3){
					pauseStart = System.currentTimeMillis()-pauseStart;
					gameState = 3;
					fadeDone = true;
					return;
				}
				Track.startTime+=System.currentTimeMillis()-pausedAt;
				pausedAt = 0;
				showHud = true;
				gameState = 4;
			return;
			case 35:
				if(Dialog.show(1,0,texts[42].toCharArray(),texts[35].toCharArray(),fontLarge,this,3)==1){
                    idleTime = 0;
                    Player.reset();
                    saveState();
            		releaseLevel();
					releaseBanners();
					loadMenuAssets();
					screenState = 2;
					stackDepth = -1;
					setMenu((byte)0,(byte)33);
				}else{
					setMenu((byte)9,(byte)1);
				}
			break;
			default:
			return;
		}
	}	
	
	private void handlePlayKey(char keycode){
		if(Player.stunCount>0&&keycode!='\u0001'){
			if(keycode=='5'||keycode=='\u0002'){
				Player.stunCount--;
			}
			if(keycode!='4'&&keycode!='6'&&keycode!='\u0003'&&keycode!='\u0004'){
				return;
			}
			Player.stunCount--;
		}

		switch (keycode){
			case '\0':
				if(gameState==2){
					fadeDone = false;
					fadeStep = 0;
					gameState = 3;
					return;
				}	
			break;
			case '\u0001':
				if(gameState==4){
					clearAllKeys();
					prevGameState = gameState;
					gameState = 6;
					pausedAt = lastTimestamp;
					setMenu((byte)9,(byte)1);
					return;
				}	
			break;
			case '\u0002':
			case '5':
				fireKeyPressed = true;
			return;
			case '\u0003':
			case '4':
				leftKeyHeld = true;
			return;
			case '\u0004':
			case '6':
				rightKeyHeld = true;
			return;
			case '\u0005':
					upKeyHeld = true;
					upKeyPressed = true;
					upFromPad = true;
			return;
			case '\u0006':
					downKeyHeld = true;
			break;
			case '#':
				if(cheatMode){
					Player.powered = true;
					if(Player.hovering){
						Player.powerReleased = true;
						Player.hovering = false;
					}
					Player.powerTime = 100000;
					return;
				}
			break;
			case '*':
				if(cheatMode){
					savedViewY = viewY;
					shakeStart = gameTime;
					Player.loseLife();
					return;
				}
			break;
			case '0':
				if(cheatMode){
					if(!Track.invincible){
						Track.invincible = true;
						Player.damage = 0;
						return;
					}
					Track.invincible = false;
					Player.damage = 400;
					return;
				}
			break;
			case '1':
				upKeyHeld = true;
				leftKeyHeld = true;
				upKeyPressed = true;
			return;
			case '2':
				upKeyHeld = true;
				upKeyPressed = true;
				upFromPad = false;
			return;
			case '3':
				upKeyHeld = true;
				rightKeyHeld = true;
				upKeyPressed = true;
			return;
			case '7':
				if(cheatMode){
					Track.scrollSpeed = Track.scrollSpeed<8?Track.scrollSpeed+1:1;
					System.out.println(new StringBuffer().append(" aut ").append(Track.scrollSpeed).toString());
					return;
				}
			break;	
			case '8':
				downKeyHeld = true;
				downKeyPressed = true;
			return;
			case '9':
				if(cheatMode){
					Track.timeTrial = !Track.timeTrial;
					return;
				}
			break;
		}
	}
	
	private void checkCheat(){
		if(cheatMode||!Mid.cheatsEnabled){
			return;
		}
		if(Mid.cheatsEnabled){
			cheatCode++;
		}else{
			cheatCode = 0;
			return;
		}
		if(Mid.cheatsEnabled){
			cheatMode = true;
			cheatCode = 0;
			Player.maxLevel = levelCount-1;
			if(levelIndex>Player.maxLevel){
				levelIndex = 0;
			}
		}
	}
    
	public final void gameLoop(){
		try{
		keys.discardPending();
		lastTimestamp = System.currentTimeMillis();
		accumulatorMs = 0;

		running = true;
		while (running){
			frameDelta =Math.abs(System.currentTimeMillis())-lastLoopTime;
			if(frameDelta>3000){
				Mid.canvas.hideNotify();
				Mid.canvas.showNotify();
			}
			lastLoopTime = System.currentTimeMillis();
			frameReady = false;

			accumulatorMs += elapsedTime();
			while(accumulatorMs >= 50 && running)
			{
				frameReady = true;
				updateGame();
				accumulatorMs -= 50;
			}

			scrollIfPlaying();
			
			if (frameReady && running) {
				repaint();
				serviceRepaints();
			}
			
			try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
		}
		
		keys.discardPending();
		}catch(RuntimeException e){
			e.printStackTrace();
		}
	}
	
	static long elapsedTime(){
		long currTimestamp = System.currentTimeMillis();
		long delta = currTimestamp-lastTimestamp;
        lastTimestamp = currTimestamp;
        totalTime += delta;
        return (delta<100?delta:100);
    }
	
	private static void collectGarbage(){
		try{
		System.gc();
		Thread.sleep(100);
		}catch(Exception e){}
	}

	private static void buildMapBuffer(){
		firstMapColumn = cameraX/16;
		bufferOffset = 1;
		Player.column = (Player.pixelX/16);
		Track.resetEntities();
		if(mapBuffer==null){
			mapGraphics = null;
			mapBuffer = Image.createImage(bufferColumns*16,bufferRows*16);
			mapGraphics = mapBuffer.getGraphics();
		}
		Graphics graphics = mapGraphics;
		graphics.setClip(0,0,bufferColumns*16,bufferRows*16);
		try{
			drawTileColumn(graphics,0,firstMapColumn+(bufferColumns-1),false);
		}catch(Exception e){
			e.printStackTrace();
		}
		for(int c=1; c<bufferColumns; c++){
			drawTileColumn(graphics,c,c+firstMapColumn-1,true);
		}
	}
	
	private static void resetGame(){
		Player.pixelY = 0;
		Player.fixedY = 0;
		Player.fixedX = 0;
		Player.pixelX = 0;
		
		if(Track.startHigh){
			Player.fixedY = 28160;
		}
		Player.fixedX = 8192;
		Player.hovering = false;
		Player.startFixedX = 8192;
		Player.state = 1;
		updateCameraTarget();
		
		hideCollectedEntities();
		Player.hovering = false;
		Player.powerTime = 0;
		Player.powered = false;
		Player.hitCount = 0;
		
		Player.speedX = 0;
		upKeyHeld = false;
		leftKeyHeld = false;
		upKeyPressed = false;
		rightKeyHeld = false;
		downKeyHeld = false;
		downKeyPressed = false;
		Player.facingLeft = false;
		
		scoreA = 0;
		scoreB = 0;
		scoreC = 0;
        scoreD = 0;
		scoreE = 0;
	}
	
	private static void scrollIfPlaying() {
		switch (gameState) {
			case 4:
				if (!skipFrame && !waitingStart) {
					scrollMap();
				}
			break;
		}
	}
	
	public static void updateCameraTarget(){
		cameraTarget = Player.pixelX - ((Player.facingLeft)?viewTwoThirds:viewThird);
		if(cameraTarget+viewWidth>=mapWidth){
			 cameraTarget = mapWidth-viewWidth-1;
		}
		if(cameraTarget<0){
			cameraTarget = 0;
		}
		cameraTargetPos = (cameraTarget)<<10;
		//instant change
		if(Math.abs(cameraTarget-cameraX)>176){
			cameraPos = cameraTargetPos;
		}else{
			smoothCamera();
		}
		cameraX = cameraPos>>10;
	}
	
	private static void smoothCamera(){
		if(cameraFacingLeft!=Player.facingLeft){
			cameraSpeed = 0;
			cameraFacingLeft = Player.facingLeft;
		}
		
		if(Math.abs(Player.speedX)<300){
			cameraSpeed = 3000;
		}else if(cameraSpeed<Math.abs(Player.speedX*Player.speedFactor)){
			cameraSpeed+=500;
		}
		
		if(cameraPos<cameraTargetPos){
			cameraPos+=cameraSpeed;
			if(cameraPos<=cameraTargetPos)return;
		}else{
			if(cameraPos<=cameraTargetPos){
				return;
			}
			cameraPos-=cameraSpeed;
			if(cameraPos>=cameraTargetPos)return;
		}
		
		cameraPos = cameraTargetPos;
	}
	
	private static void followCamera(){
		cameraTarget = Player.pixelX - (viewThird);
		if(cameraTarget+viewWidth>=mapWidth){
			 cameraTarget = mapWidth-viewWidth-1;
		}
		if(cameraTarget<0){
			cameraTarget = 0;
		}
		cameraTargetPos = (cameraTarget)<<10;
		//instant change
		if(Math.abs(cameraTarget-cameraX)>176){
			cameraPos = cameraTargetPos;
		}
		
		if(cameraTarget+viewWidth+1+((Player.runSpeed*Player.speedFactor)>>10)<mapWidth)cameraPos += ((((Player.runSpeed*Player.speedFactor)*Track.scrollSpeed)>>10)>>8)<<10;
		
		cameraX = cameraPos >> 10;
		if (cameraX >= Player.pixelX-Player.cameraMargin) {
			playerLagging = true;
		} else if (playerLagging) {
			playerLagging = false;
		}
	}
	
	private static void updateOffset() {
		if (!compactLayout) {
			return;
		} 
		offsetY = 0;
		viewY = baseY + (offsetY >> 8);
		viewY = baseY;
	}
	
	private void finishLevel(){
		idleTime = 0;
		waitingStart = true;
		
		Player.reset();
		
		Player.currentLevel = (lastLevel+1)%levelCount;
		if(lastLevel>=Player.maxLevel&&lastLevel+1<levelCount){
			Player.maxLevel = lastLevel+1;
		}
		saveState();
		if(lastLevel==levelCount-1){
   			screenState = 3;
   			gameState = 8;
   			return;
   		}
		releaseBanners();
		releaseLevel();
		
		screenState = 2;
		gameState = 0;
		levelIndex = Player.currentLevel;
		loadPlayerAssets();
		setMenu((byte)8,(byte)3);
		skipFrame = true;
		clearKeyPresses();
	}
	
	static byte tileFlag(int id, int n){
		int index = 0;		
		switch(tileIds[id]){
			case 1:
				index = 0;
			break;
			case 2:
				index = 1;
			break;
		}
		return tileRules[index][n];
	}
	
	private void returnToMenu(){
		releaseLevel();
		releaseBanners();
		loadMenuAssets();
		screenState = 2;
		idleTime = 0;
		clearKeyPresses();
		if(Mid.highScoresEnabled){
			updateHighScores(Player.score);
			Dialog.show(4,4,texts[13].toCharArray(),texts[13].toCharArray(),fontSmall,this,1);
		}
		resetProgress();
		screenState = 2;
		menuId = 0;
		stackDepth = -1;
		setMenu((byte)0,(byte)33);
	}
	
	public static int getGameMode(){
		return 0;
	}
	
	private static boolean hasBonus(){
		return false;
	}
	
	private static boolean isRecordRun(){
		return false;
	}
	
	private void openMainMenu(){
		loadFonts();
		loadMenuAssets();
		
		if(Mid.countryIndex!=-1){
			loadLanguage(Mid.countryIndex,true);
			screenState = 2;
			setMenu((byte)0,(byte)33);
		}else{
			Mid.countryIndex = 0;
			loadLanguage(Mid.countryIndex,true);
			screenState = 2;
			setMenu((byte)3,(byte)1);
		}
	}
	
	public static String[] split(String original, char separator) {
		Vector nodes = new Vector();
		int index = original.indexOf(separator);
		int oldIndex = 0;
		while(index >= 0) {
			String part = original.substring(oldIndex, index);
			if(part.equals("")){
				part = null;
			}
			nodes.addElement(part);
			oldIndex = index + 1;
			index = original.indexOf(separator, oldIndex);
		}
		String last = original.substring(oldIndex,original.length());
		if(last.equals("")){
			last = null;
		}
		nodes.addElement(last);
		String[] result = new String[nodes.size()];
		for(int loop = 0; loop < result.length; loop++)
			result[loop] = (String)nodes.elementAt(loop);
		return result;
	}
	
	public static void updateSparkles(int resetDx, int maxDx, int stepDx, int baseDy) {
		int stepDy = stepDx / 3;
		if (sparkleDy > baseDy - 4) {
			if (sparkleDx1 < maxDx) {
				sparkleDx1 += stepDx;
				sparkleDy -= stepDy;
			} else {
				sparkleDx1 = resetDx;
			}
			sparkleDx2 = sparkleDx2 < maxDx ? sparkleDx2 + stepDx : resetDx;
			if (sparkleDx3 < maxDx) {
				sparkleDx3 += stepDx;
			} else {
				sparkleDx3 = resetDx;
			}
		} else {
			sparkleDy = 0;
		}
		sparkleX1 = Player.pixelX + sparkleDx1;
		sparkleY = Player.pixelY + sparkleDy - 18;
		sparkleX2 = Player.pixelX + sparkleDx2;
		sparkleX3 = Player.pixelX + sparkleDx3;
		
		if (!Player.hovering) {
			noScroll = false;
		}
    }
	
	public static void drawSparkles(Graphics graphics) {
		int y = sparkleY;
		int y2 = y + 12;
		int y3 = y + 16;
		graphics.setColor(0xffff00);
		for (int a = 0; a < 2; a++) {
			graphics.fillArc(sparkleX1-cameraX+viewX-0,y+viewY,4,4,0,360);
			graphics.setColor(whiteColor);
			graphics.fillArc(sparkleX1-cameraX+viewX-0,y+viewY,3,3,0,360);
			graphics.setColor(0xffff00);
			graphics.fillArc(sparkleX2-cameraX+viewX-0,y2+viewY,4,4,0,360);
			graphics.setColor(whiteColor);
			graphics.fillArc(sparkleX2-cameraX+viewX-0,y2+viewY,3,3,0,360);
			graphics.setColor(0xffff00);
			graphics.fillArc(sparkleX2-cameraX+viewX-0,y3+viewY,4,4,0,360);
			graphics.setColor(whiteColor);
			graphics.fillArc(sparkleX3-cameraX+viewX-5,y3+viewY,3,3,0,360);
			y+=2;
			y2+=2;
			y3+=2;
			graphics.setColor(0xffff00);
		}
	}
}
