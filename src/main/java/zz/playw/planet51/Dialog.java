package zz.playw.planet51;

import javax.microedition.lcdui.Graphics;

import zz.playw.j2me.graphics.BitmapFont;

/**
 * Modal dialog over the whole screen. Modes: 0 text, 1 yes/no (1 yes, 2 no), 4 high scores.
 * flags are the soft keys shown (GameScreen.drawSoftKeys); with 1 select closes, with 4 back.
 */
public final class Dialog {
	
	/** Up or down while held, to keep scrolling; -1 when none. */
	public static int lastKey = -1;
	
	public int mode = 0;
	public int layout = 0;
	public BitmapFont font;
	public char[] text;
	public short[][] lines;
	public char[] title;
	public int lineTop = 0;
	public int lineBottom = 0;
	public int margin = 0;
	public int doubleMargin = 0;
	public int gap = 0;
	public int textTop = 0;
	public int textWidth = 0;
	public int textHeight = 0;
	public boolean scrollable = false;
	public int scrollOffset = 0;
	public int linesPerPage = 0;
	public int flags;
	private boolean running;
	public GameScreen canvas;
	private int result = 0;
	
	private Dialog(int mode,int layout,char[] text,char[] title,BitmapFont font,GameScreen canvas,int flags){
		this.mode = mode;
		this.layout = layout;
		this.text = text;
		this.title = title;
		this.flags = flags;
		this.font = font;
		this.canvas = canvas;
		// the text sits in the band between the title and the soft keys
		lineTop = GameScreen.panelTop+2;
		lineBottom = GameScreen.panelBottom-2;
		margin = 5;
		doubleMargin = margin<<1;
		gap = 2;
		textWidth = 176-4;
		textTop = lineTop+margin+2;
		textHeight = lineBottom-lineTop-(margin<<1)-4;
		lines = font.wrapLines(text,textWidth);
		scrollable = lines.length*(font.height+font.lineSpacing)-font.lineSpacing>textHeight;
		linesPerPage = textHeight/(font.height+font.lineSpacing);
	}
	
	public static int show(int mode,int layout,char[] text,char[] title,BitmapFont font,GameScreen canvas,int flags){
		canvas.dialog = new Dialog(mode,layout,text,title,font,canvas,flags);
		Dialog dialog = canvas.dialog;
		GameScreen.keys.discardPending();
		lastKey = -1;
		GameScreen.lastTimestamp = System.currentTimeMillis();
		GameScreen.accumulatorMs = 0;
		dialog.running = true;
		
		while(dialog.running&&GameScreen.running){
			GameScreen.frameReady = false;
			// fixed 50 ms steps, as the game loop
			for(GameScreen.accumulatorMs+=GameScreen.elapsedTime(); GameScreen.accumulatorMs>=50&&dialog.running; GameScreen.accumulatorMs-=50){
				GameScreen.frameReady = true;
				if(dialog.scrollable){
					if(lastKey=='\u0005'||lastKey=='2'){
						dialog.scrollUp();
					}else if(lastKey=='\u0006'||lastKey=='8'){
						dialog.scrollDown();
					}
				}
			}
			
			if(GameScreen.frameReady){
				canvas.repaint();
				canvas.serviceRepaints();
			}
			
			try{
				Thread.sleep(5L);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			
			dialog.processInput();
		}
		
		GameScreen.keys.discardPending();
		int result = canvas.dialog.result;
		canvas.dialog = null;
		System.gc();
		return result;
	}
	
	private void processInput(){
		if(GameScreen.keys==null){
			return;
		}
		while(GameScreen.keys.hasPending){
			lastKey = -1;
			char key = GameScreen.keys.nextChar();
			if(GameScreen.keys.kind==0){
				processKey(key);
			}
		}
		GameScreen.keys.kind = -100;
	}
	
	private void processKey(char key){
		switch(key){
			case '\0':
			case '\u0002':
			case '5':
				switch(mode){
					case 0:
					case 4:
						if((flags&1)==1){
							running = false;
						}
					break;
					case 1:
						result = 1;
						running = false;
					break;
				}
			break;
			case '\u0001':
				switch(mode){
					case 0:
					case 4:
						if((flags&4)==4){
							running = false;
						}
					break;
					case 1:
						result = 2;
						running = false;
					break;
				}
			break;
			case '\u0005':
			case '2':
			case '\u0006':
			case '8':
				if(scrollable){
					lastKey = key;
					if(key=='\u0005'||key=='2'){
						scrollUp();
					}else{
						scrollDown();
					}
				}
			break;
		}
	}
	
	private void scrollDown(){
		scrollOffset+=12;
		if(scrollOffset>=(lines.length-linesPerPage)*(font.height+font.lineSpacing)){
			scrollOffset = (lines.length-linesPerPage)*(font.height+font.lineSpacing);
		}
	}
	
	private void scrollUp(){
		scrollOffset-=12;
		if(scrollOffset<0){
			scrollOffset = 0;
		}
	}
	
	public void paint(Graphics graphics){
		graphics.setClip(0,0,176,220);
		if(layout==0){
			graphics.setColor(0);
			graphics.fillRect(0,0,176,220);
		}else{
			GameScreen.drawPanel(graphics);
		}
		
		if(title!=null&&title.length>0){
			GameScreen.fontLarge.setStyle(1);
			GameScreen.fontLarge.drawText(graphics,title,0,0,176,GameScreen.panelTop,3);
			GameScreen.fontLarge.setStyle(0);
		}
		
		graphics.setClip(gap,textTop,textWidth,textHeight);
		int step = font.height+font.lineSpacing;
		switch(mode){
			case 0:
			case 1:
				if(scrollable){
					// the first line is scrollOffset/step, moved up by the remainder
					font.drawLines(graphics,text,lines,gap,textTop-scrollOffset%step,textWidth,1,scrollOffset/step,linesPerPage+1);
					break;
				}
				font.drawText(graphics,text,gap,textTop,textWidth,textHeight,3);
			break;
			case 4:
				for(int i=0; i<GameScreen.highScores.length; i++){
					font.drawString(graphics,(i+1)+". "+GameScreen.highScores[i],176/2,textTop+step+i*(step+4),17);
				}
			break;
		}
		graphics.setClip(0,0,176,220);
		
		// scroll arrows above and below the text
		if(scrollable){
			graphics.setColor(0x11cc00);
			for(int i=0; i<margin; i++){
				int width = doubleMargin-i*2;
				int x = 176-width>>1;
				if(scrollOffset>0){
					graphics.drawLine(x,lineTop+margin-i-1,x+width-1,lineTop+margin-i-1);
				}
				if(scrollOffset<(lines.length-linesPerPage)*step){
					graphics.drawLine(x,lineBottom-margin+i,x+width-1,lineBottom-margin+i);
				}
			}
		}
		
		GameScreen.drawSoftKeys(graphics,flags);
	}
}
