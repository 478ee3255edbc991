package game.racer;

import zz.playw.j2me.graphics.BitmapFont;

public final class TextPager {
    public int mode = 0;
    public int layout = 0;
    public BitmapFont font;
    public char[] text = new char[0];
    public short[][] lines;
    public char[] title = new char[0];
    private int titleHeight = 0;
    private int screenWidth = 0;
    private int bodyHeight = 0;
    public int lineTop = 0;
    public int lineBottom = 0;
    public int doubleMargin = 0;
    public int margin = 0;
    public int gap = 0;
    public int textTop = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int footerY = 0;
    public int scrollDir = -1;
    public boolean scrollable = false;
    public int scrollOffset = 0;
    public int linesPerPage = 0;
    public int flags;
    private boolean running;
    public GameCanvas canvas;
    private int result = 0;
    public StringBuffer nameBuffer = new StringBuffer();

    private void backspace() {
        if (this.nameBuffer.length() > 0) {
            this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1);
        } else {
            this.running = false;
        }
    }

    private TextPager(int mode, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags) {
        this.mode = mode;
        this.layout = layout;
        this.text = text;
        this.title = title;
        this.flags = (byte)flags;
        this.font = font;
        this.canvas = canvas;
        switch(layout) {
            case 0:
                this.titleHeight = 0;
                break;
            case 1:
            case 2:
                this.titleHeight = 18;
                break;
            default:
                break;
        }
        this.screenWidth = 240;
        this.bodyHeight = 300 - this.titleHeight - 18;
        this.lineTop = this.titleHeight + 2;
        this.lineBottom = this.titleHeight + this.bodyHeight - 2;
        this.margin = 5;
        this.doubleMargin = this.margin << 1;
        this.gap = 2;
        this.textWidth = this.screenWidth - 4;
        this.textTop = this.lineTop + this.margin + 2;
        this.textHeight = this.bodyHeight - 4 - (this.margin << 1) - 4;
        this.lines = font.wrapLines(text, this.textWidth);
        int contentHeight = this.lines.length * (font.height + font.lineSpacing) - font.lineSpacing;
        this.scrollDir = -1;
        if (contentHeight > this.textHeight) {
            this.scrollable = true;
        } else {
            this.scrollable = false;
        }

        this.linesPerPage = this.textHeight / (font.height + font.lineSpacing);
        switch(layout) {
            case 2:
                // centre the text vertically above the footer
                this.textTop += this.textHeight - contentHeight - 25 - 8 >> 1;
                this.footerY = this.textTop + contentHeight + 8;
            default:
        }
    }

    public static int run(int mode, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags) {
        canvas.dialog = new TextPager(mode, layout, text, title, font, canvas, flags);
        TextPager pager = canvas.dialog;
        GameCanvas.keyBuffer.reset();
        GameCanvas.lastTime = System.currentTimeMillis();
        GameCanvas.accumulator = 0;
        pager.running = true;

        while(pager.running && GameCanvas.running) {
            GameCanvas.frameUpdated = false;
            // fixed 80 ms logic steps
            for(GameCanvas.accumulator = (int)(GameCanvas.accumulator + pager.canvas.frameDelta()); GameCanvas.accumulator > 80 && pager.running; GameCanvas.accumulator -= 80) {
                GameCanvas.frameUpdated = true;
                if(pager.scrollable) {
                    if(pager.scrollDir == 1) {
                        pager.scrollUp();
                    } else if(pager.scrollDir == 2) {
                        pager.scrollDown();
                    }
                }

                switch(pager.mode) {
                    case 3:
                        if(pager.nameBuffer.length() == 0) {
                            pager.flags = 4;
                        } else if(pager.nameBuffer.length() < 3) {
                            pager.flags = 8;
                        } else if(pager.nameBuffer.length() >= 3) {
                            pager.flags = 9;
                        }
                }
            }

            if(GameCanvas.frameUpdated) {
                pager.canvas.repaint();
                pager.canvas.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pager.processInput();
        }

        GameCanvas.keyBuffer.reset();
        int result = canvas.dialog.result;
        canvas.dialog = null;
        System.gc();
        return result;
    }

    private void processInput() {
        if(GameCanvas.keyBuffer != null) {
            for(; GameCanvas.keyBuffer.hasKeys; this.processKeyKind(GameCanvas.keyBuffer.lastKind)) {
                this.scrollDir = -1;
                char key = GameCanvas.keyBuffer.readKey();
                switch(GameCanvas.keyBuffer.lastKind) {
                    case 0:
                        this.processKeyPress(key);
                }
            }

            GameCanvas.keyBuffer.lastKind = -100;
        }

    }

    private void processKeyPress(char key) {
        switch(key) {
            case '\u0000':
            case '\u0002':
            case '5':
                switch(this.mode) {
                    case 0:
                    case 3:
                        if((this.flags & 1) == 1) {
                            this.running = false;
                        }
                        break;
                    case 1:
                        this.result = 1;
                        this.running = false;
                }
                break;
            case '\u0001':
                switch(this.mode) {
                    case 0:
                        if((this.flags & 4) == 4) {
                            this.running = false;
                        }
                        break;
                    case 1:
                        this.result = 2;
                        this.running = false;
                        break;
                    case 3:
                        this.backspace();
                }
                break;
            case '\u0005':
            case '2':
                if(this.scrollable) {
                    this.scrollDir = 1;
                    this.scrollUp();
                }
                break;
            case '\u0006':
            case '8':
                if(this.scrollable) {
                    this.scrollDir = 2;
                    this.scrollDown();
                }
                break;
            case '\t':
                if(this.mode == 5 || this.mode == 3) {
                    this.backspace();
                }
        }

    }

    private void processKeyKind(int kind) {
        switch(kind) {
            case 1:
                this.scrollDir = -1;
            default:
        }
    }

    private void scrollDown() {
        this.scrollOffset += 16;
        if(this.scrollOffset >= (this.lines.length - this.linesPerPage) * (this.font.height + this.font.lineSpacing)) {
            this.scrollOffset = (this.lines.length - this.linesPerPage) * (this.font.height + this.font.lineSpacing);
        }

    }

    private void scrollUp() {
        this.scrollOffset -= 16;
        if(this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

    }
}
