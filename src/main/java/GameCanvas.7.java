import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    String[] dialogLines;
    Menu shopMenu;
    Menu armMenu;
    public int pendingAction;
    boolean active;
    // ARGB colour of the action menu bar
    public static int hudColor = GameCanvas.hudAlpha * 16777216 + GameCanvas.hudRed * 65536
            + GameCanvas.hudGreen * 256 + GameCanvas.hudBlue;
    static byte state;
    public static int frameDelay3;
    public static int SCR_WIDTH = 128;
    public static int SCR_HEIGHT = 128;
    static final Font font = Font.getFont(0, 1, 8);
    static final Font smallFont = Font.getFont(0, 1, 8);
    static int blinkFlag = 8192;
    static Image numberImage;
    static Image adImage;
    static Image arrowImage;
    Image backgroundImage;
    Image alphabetImage;
    Image[] cachedIcons = new Image[4];
    Image[][] frameImages = new Image[3][1];
    int animTick;
    static ResourceArchive archive;
    static int highlightColor2 = 16711680;
    static int highlightColor = 16777215;
    static int clearColor = 0;
    static int warnColor = 16776960;
    byte nextState;
    static final byte RESERVED_STATE = 53;
    boolean jumping;
    static boolean showDamage;
    int damageValue;
    static BattleUnit player;
    static Vector effectList = new Vector();
    static Vector activeEntities = new Vector();
    static BattleUnit[] allFighters;
    public static int x2;
    public static int y2;
    int cellWidth;
    int cellHeight;
    int bounceStep;
    static Image hitImage;
    int cursorPhase;
    String caption;
    int gold;
    public int selectedIndex = 0;
    int[][] statTable = new int[16][3];
    byte stepMode = 2;
    int[] currentHp = new int[3];
    int[] baseHp = new int[3];
    static int[] atkBonus = new int[3];
    static int[] attack = new int[3];
    static int[] curSpeed = new int[3];
    static int[] defense = new int[3];
    static int[] growthArray = new int[3];
    int[] attackArray = new int[3];
    int[] baseAttackArray = new int[3];
    Menu infoMenu;
    Menu tradeMenu;
    Menu listMenu;
    Menu actionMenu;
    Menu dialogMenu;
    Menu dialogPanel;
    Menu confirmMenu;
    Menu actionMenu2;
    Menu detailMenu;
    Menu confirmPanel;
    Menu itemMenu;
    Menu endMenu;
    Menu saveMenu;
    Menu battleMenu;
    static String[] choices;
    String dialogText;
    int animFrame;
    int timerLimit;
    int menuTimer;
    int dialogStep;
    boolean fadeOut;
    static String[] helpPages;
    String statusText;
    private static int loadProgress;
    private static Vector loadedFlags;
    public static int baseDelay = 60;
    public static int mode;
    public int[] activeSlots;
    public int activeCount;
    public int activeUnit;
    public final int[] cellX;
    public final int[] cellY;
    public int anchorX;
    public int anchorY;
    public int centerX;
    public int centerY;
    public int deltaX;
    public int deltaY;
    public int pauseTicks;
    public Vector effects;
    public boolean battleOver;
    public boolean autoPlay;
    public int areaX;
    public int areaY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcW;
    public int[] arcH;
    public int[] arcColor;
    public int arcIndex;
    public boolean showArc;
    public boolean showFinal;
    int finalW;
    int finalH;
    public static final int ARC_COUNT = 7;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyTargets;
    public int[] pathX;
    public int[] pathY;
    public int[] drawOrder;
    public int[] enemyCounts;
    public boolean[] drawnFlags;
    public int animIndex;
    public int animTotal;
    public int animCount;
    public Image[] animFrames;
    public boolean animating;
    public boolean fastScroll;
    public int aimOffsetX;
    public int aimOffsetY;
    public int aimX;
    public int aimY;
    public Image aimImage;
    public int battleMode2;
    public int maxProgress;
    public Image background;
    public Image[] blinkImages;
    public int blinkCount;
    public boolean blinkOn;
    public String[] blinkTexts;
    public String[] hintLines;
    public boolean blinkDirty;

    public void paint(Graphics g) {
		
		g.setFont(font);
		switch(state){
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 18:
		case 20:
		case 22:
		case 23:
		case 37:
		case 75:
			// States 22 and 23 draw the map only when returning to state 16. The other listed
			// states always do.
			if(state!=23&&state!=22||nextState==16){
			// Any exception from here up to the effects loop drops the rest of the map layer for
			// this frame. The HUD below still draws. Both cell sizes must be non-zero because the
			// player's tile is found by dividing by them.
			try{if ( cellWidth!=0 && cellHeight!=0 && state!=9){ scrollView(); paintView(g); // 显示战棋 地图
				if(showArc){
					// Arcs are drawn from last to first, so lower indexes end up on top. Each one
					// is the upper half only, 0 to 180 degrees.
					for(int i=arcX.length-1;i>=0;i--){
						g.setColor(arcColor[i]);
						g.fillArc(arcX[i]+x2, arcY[i]+y2, arcW[i], arcH[i], 0, 180);
					}
					if(showFinal){
						g.setColor(0x000000);
						g.fillArc(areaX+x2, areaY+y2, finalW, finalH, 0, 180);
					}
				}
				if(animating){
					// Only the first path cell under the player gets the ring. It is 5 px wider
					// than the cell on every side, and its colour changes each tick over a 4-tick
					// cycle.
					for(int i=0;i<pathX.length;i++){
						if((player.x+player.width/2)/cellWidth == pathX[i]
						   &&(player.y+player.height)/cellHeight == pathY[i]){
						    int color = 0;
							switch(this.animTick%4 ){
							case 0 : color = 15856652; break;
							case 1 : color = 15060001; break;
							case 2 : color = 15046945; break;
							case 3 : color = 3540740; break;
							}
							g.setColor(color);
							g.fillArc(pathX[i]*cellWidth-5+x2, pathY[i]*cellHeight-5+y2, cellWidth+10,
								cellHeight+10, 0, 360);
							break;
						}
					}
				}
				if (background!=null){
					// Consecutive path cells are joined centre to centre. The loop stops one
					// short, so the last cell's image is drawn after it.
					for (int i=0;i<pathX.length-1;i++){
						g.setColor(highlightColor);
						g.drawLine(pathX[i]*cellWidth+x2+cellWidth/2, pathY[i]*cellHeight+y2+cellHeight/2,
								pathX[i+1]*cellWidth+x2+cellWidth/2, pathY[i+1]*cellHeight+y2+cellHeight/2);
						g.drawImage(background, pathX[i]*cellWidth+x2, pathY[i]*cellHeight+y2, 20);
					}
					g.drawImage(background, pathX[pathX.length-1]*cellWidth+x2, pathY[pathX.length-1]*cellHeight+y2, 20);
				}
				if (animating){
					for (int i=0;i<drawOrder.length;i++){
						if (!drawnFlags[i]){
							g.drawImage(animFrames[i], enemyX[enemyTargets[i]]*cellWidth+x2, enemyY[enemyTargets[i]]*cellHeight+y2, 20);}
					}
					if (animIndex==enemyX.length-1 && animCount<animTotal){
						for (int i=animTotal-animCount;i<animTotal;i++){
							if (drawnFlags[drawOrder[i]]){
								g.drawImage(animFrames[drawOrder[i]], enemyX[enemyCounts[drawOrder[i]]]*cellWidth+x2, enemyY[enemyCounts[drawOrder[i]]]*cellHeight+y2, 20);}
						}
					}
					else
					{
						for (int i=0;i<animCount;i++){
							if (drawnFlags[drawOrder[i]]){
								g.drawImage(animFrames[drawOrder[i]], enemyX[enemyCounts[drawOrder[i]]]*cellWidth+x2, enemyY[enemyCounts[drawOrder[i]]]*cellHeight+y2, 20);}
						}
					}
				}
				if (blinkImages!=null){
					// The player's tile comes from the horizontal centre and the bottom edge
					// pushed 10 px down.
					if (!blinkOn&&(player.x+player.width/2)/cellWidth==16&&(player.y+player.height+10)/cellHeight==17){
						blinkOn=true;
						blinkCount++;
						blinkDirty=true;
					}
					if (blinkOn&&((player.x+player.width/2)/cellWidth!=16||(player.y+player.height+10)/cellHeight!=17)){
						blinkOn=false;
						blinkCount++;
						blinkDirty=true;
					}
					// Entering or leaving tile (16,17) bumps blinkCount and sets blinkDirty, so
					// each panel opens once per crossing. Counts 1 and 3 modulo 6 open a panel,
					// and the current state is kept in nextState to return to.
					if ((blinkCount%6==1||blinkCount%6==3)&&blinkDirty) {
						blinkDirty=false;
						nextState=state;
						timerLimit=12000;
						String[] s=this.hintLines;
						int ww=SCR_WIDTH-18;
						if (blinkCount%6==3){
							s=blinkTexts;
							ww=80;
						}
						// The panel is centred vertically at 20 px per line. For example, 3 lines
						// give (128-60)/2 = 34.
						dialogPanel=new Menu(null, s,  2, (SCR_HEIGHT-s.length*20)/2,  s.length,  1, ww);
						if (blinkCount%6==3) dialogPanel.images = animFrames;
						dialogPanel.start();
						dialogPanel.selected=-1;
						dialogPanel.wrap=false;
						state=14;
					}
					// Count 5 is not 1 or 3 modulo 6, so blinkDirty is still set here. Loading
					// then restarts from zero in mode 3.
					if (blinkCount==5&&blinkDirty){
						blinkDirty=false;
						background=archive.loadImage("/ball.i");
						loadedFlags.removeAllElements();
						loadedFlags.addElement("m");
						loadProgress=0;
						mode=3;
					}
					// Image 1 shows while blinkCount is even, which is off the tile. Image 0 shows
					// while it is odd.
					g.drawImage(blinkImages[(blinkCount+1)%2], 16*cellWidth+x2, 17*cellHeight+y2, 20);
					
				}
				// Element 0 is read before the loop, so an empty effectList ends the map layer
				// through the catch.
				int size=effectList.size();
				int[] bottom=new int[size];
				int[] id=new int[size];
				boolean firstPass=true;
				BattleUnit ent=(BattleUnit) effectList.elementAt(0);
				bottom[0]=ent.y+ent.height;
				id[0]=0;
				// selection sort by bottom edge, so units lower on screen are drawn last
				for(int i=0;i<=size-1;i++){
					if (i<size-1){
						int minBottom=bottom[i];
						int minId=id[i];
						int minIndex=i;
						for (int j=i+1;j<size;j++){
							if (firstPass) {
								ent=(BattleUnit) effectList.elementAt(j);
								bottom[j]=ent.y+ent.height;
								id[j]=j;
							}
							if (bottom[j]<minBottom){
								minBottom=bottom[j];
								minId=id[j];
								minIndex=j;
							}
						}
						firstPass=false;
						bottom[minIndex]=bottom[i];
						bottom[i]=minBottom;
						id[minIndex]=id[i];
						id[i]=minId;
					}
					BattleUnit e=(BattleUnit) effectList.elementAt(id[i]);
					if (!e.active) continue;
					if (isVisible(e)){ e.draw(g,x2,y2);
						// Tick advances only for visible units of type 1 or 2, or of type 0 when
						// battleMode2 is 2.
						if ((e.type==0&&battleMode2==2)||e.type==1||e.type==2) e.tick++;
					}
				}
				// The current arc and the one before it, or the final area for index 0, flash on
				// even ticks.
				if (showArc&&arcIndex>=0&&arcIndex<ARC_COUNT&&this.animTick%2==0 && !showFinal){
					g.setColor(highlightColor);
					g.drawArc(arcX[arcIndex]+x2, arcY[arcIndex]+y2, arcW[arcIndex], arcH[arcIndex], 0, 180);
					if (arcIndex==0) g.drawArc(areaX+x2, areaY+y2, finalW, finalH, 0, 180);
					else g.drawArc(arcX[arcIndex-1]+x2, arcY[arcIndex-1]+y2, arcW[arcIndex-1], arcH[arcIndex-1], 0, 180);
				}
			}
			for (int i=0;i<effects.size();i++)
				((Effect) effects.elementAt(i)).draw(g);
		}
		catch(Exception e){}
		
			if (actionMenu!=null&&state==16){ 
				fillColorRect(g, hudColor, 0, actionMenu.y-5, SCR_WIDTH, 30);
				g.setColor(highlightColor2);
				g.drawLine(0, actionMenu.y-5, SCR_WIDTH, actionMenu.y-5);
				g.drawLine(0, actionMenu.y+24, SCR_WIDTH, actionMenu.y+24);
				actionMenu.draw(g);
				g.drawImage(arrowImage, actionMenu.x-5, actionMenu.y+7, 20);
				drawImageArgb(g, arrowImage, actionMenu.x+actionMenu.getWidth()-1, actionMenu.y+7, blinkFlag);
			}
			// The aim circle is 30 px wide at the top-right corner. With a 128 px screen its
			// centre is (103, 25). The dot is shifted by the player's cell position.
			if (fastScroll){
				int s=30;
				aimX=SCR_WIDTH-10-s/2;
				aimY=10+s/2;
				int x=SCR_WIDTH-10-s;
				int y=10;
				g.setColor(0x00ff00);
				g.fillArc(x-2, y-2, s+4, s+4, 0, 360);
				int dotX=x+aimOffsetX;
				int dotY=y+aimOffsetY;
				dotX+=aimX-x-player.x/cellWidth;
				dotY+=aimY-y-player.y/cellHeight;
				// The clip must be restored to the full screen, or everything drawn later would be
				// cut to this box.
				g.setClip(x+2, y+2, s-4, s-4);
				g.setColor(highlightColor2);
				g.drawLine(dotX, dotY, aimX, aimY);
				g.drawArc(dotX, dotY, 1, 1, 0, 360);
				g.drawArc(dotX-1, dotY-1, 2, 2, 0, 360);
				g.setClip(0,0,SCR_WIDTH,SCR_HEIGHT);
				g.drawImage(aimImage, aimX-aimImage.getWidth()/2, aimY-aimImage.getHeight()/2, 20);
			}
			if (statusText!=null){
				g.setColor(warnColor);
				g.drawString(statusText, 2, 2, 20);
			}
			if (confirmPanel!=null) paintInfo(g);
			
		drawOutlinedText(g,"#键购买物品装备", 2, SCR_HEIGHT-font.getHeight()-3, 0,  0xffff00);
			}
		    break;
		case 39:
			scrollView();
			paintView(g);
			if (armMenu!=null) armMenu.draw(g);
       		break;
		case 88:
			scrollView();
			paintView(g);
			if (shopMenu!=null) shopMenu.draw(g);
			break;
		case 89:
			drawPanel(g,0,0,SCR_WIDTH,SCR_HEIGHT,true);
			g.setFont(smallFont);
			for (int i=0;i<dialogLines.length;i++) 
			drawOutlinedText(g,dialogLines[i],(SCR_WIDTH-smallFont.stringWidth(dialogLines[i]))/2,5+i*15,0xffff00,0);
			break;
		}
		switch(state){
		case 22:listMenu.draw(g);break;
		}
		switch(state){
		case 9:// 加载
			g.setColor(0x000000);
            g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
			// Returning here avoids dividing by a zero maxProgress and leaves a black screen.
			if (maxProgress<=0) return;
			g.setColor(0xffdc00);
			// The bar is clamped to 75 px. For example, progress 40 of 80 gives 37 px. The walker
			// is clamped to 80 px and stands 30 px above the bar.
			int progressBarWidth = loadProgress*75/maxProgress;for(;progressBarWidth>75;progressBarWidth=75);
			if (loadedFlags!=null) g.fillRect(24, 24+SCR_HEIGHT/2, progressBarWidth, 10);// 进度条
			drawPanel(g, 22, 24+SCR_HEIGHT/2, 80, 11, false);// 主角移动条
			int cursorFrame = cursorPhase%3;
			int humanX = loadProgress*80/maxProgress;
			for(;humanX>80;humanX=80);
			if (loadedFlags!=null) drawImageArgb(g, frameImages[0][cursorFrame], 18+humanX, 24+SCR_HEIGHT/2-30, blinkFlag); // 主角走动
			break;
		case 12:
			int w=0;
			BattleUnit e=null;
			int id=idOfName(dialogText);
			if (id>=0){
				e=findEntry(id);
				w=e.width;
			}
			drawPanel(g, 2, SCR_HEIGHT-42, SCR_WIDTH-4, 41, true);
			// The title panel width is the text width plus the portrait width plus 14.
			drawPanel(g, 2, SCR_HEIGHT-42-24, measureText(dialogText,font)+w+14, 25, true);
			if (id>=0){
				g.setClip(6, SCR_HEIGHT-42-20, e.width, 18);
				int f=0*e.frame;
				if (f>=e.frames.length) f=e.frames.length-1;
				g.drawImage(e.frames[f], 6,SCR_HEIGHT-42-20, 20);
				g.setClip(0,0,SCR_WIDTH,SCR_HEIGHT);
				
			}
			drawOutlinedText(g,dialogText,8+w+3,SCR_HEIGHT-42-19,highlightColor,0);
			int flag=0;
			// At most two choices are shown, starting at dialogStep and 16 px apart.
			for (int i=this.dialogStep;i<choices.length;i++){
				drawOutlinedText(g,choices[i], 9, SCR_HEIGHT-36+(i-this.dialogStep)*16,0,highlightColor);
				if (++flag>=2) break;
			}
			g.drawImage(adImage, SCR_WIDTH/2, SCR_HEIGHT-12+animFrame, 20);
			break;
		case 14:
		case 37:
			if (itemMenu!=null) {
				itemMenu.draw(g);
				int menuX=itemMenu.x;
				int menuY=itemMenu.y;
				// selectedIndex indexes both activeEntities and frameImages[1], so it must be
				// valid for both.
				String name=((BattleUnit) activeEntities.elementAt(selectedIndex)).name;
				drawPanel(g, menuX, menuY-25, font.stringWidth(name)+4, 24, true);
				drawOutlinedText(g, name, menuX+2, menuY-22, highlightColor2, highlightColor);
				for (int i=0;i<frameImages[1].length;i++){
					if (i==selectedIndex){
						drawPanel(g, itemMenu.x+i*(frameImages[1][i].getWidth()+2)+3, itemMenu.y+3, frameImages[1][i].getWidth()+4,
								frameImages[1][i].getHeight()+4, false);
					}
					g.drawImage(frameImages[1][i], itemMenu.x+i*(frameImages[1][i].getWidth()+2)+5, itemMenu.y+5, 20);
				}
			}
	        if (dialogPanel!=null) {
	        	if (fadeOut){// 遮罩
	        		g.setColor(0x000000);
			        g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
	        	}
	        	if (blinkCount==0&&helpPages.length>0||blinkCount>0){
	        		if (blinkCount%6==3){
	        			// This panel slides up from the bottom. For example, menuTimer 3000 gives
	        			// y = 128-60 = 68.
	        			dialogPanel.y=128-menuTimer*2/100;
	        		}
	        		dialogPanel.draw(g);
			        // The prompt arrow appears only when no auto-close time is set.
			        if (timerLimit<=0) g.drawImage(adImage, dialogPanel.x+dialogPanel.getWidth()-10, dialogPanel.y+dialogPanel.getHeight()-18+cursorPhase%3, 20);
	        	}
			}
            break;
		case 18:
			if (dialogMenu!=null) dialogMenu.draw(g);
			break;
		case 19:
		case 23:
		case 32:
		case 38:
			// Of these states, 19, 32 and 38 always draw the battle view. State 23 draws it only
			// when nextState is 19.
			if (state!=19&&state!=32&&state!=38&&(nextState!=19||state!=23&&state!=22)) break;
			paintView(g);
			g.setColor(highlightColor2);
			paintBattleScene(g);
			if (battleOver&&battleMenu!=null) battleMenu.draw(g);
			if (actionMenu2!=null) actionMenu2.draw(g);
			if(state==32) itemMenu.draw(g);
			if (confirmPanel!=null) paintInfo(g);
			if(dialogPanel!=null) {
				dialogPanel.draw(g);
				// The dialog timer advances only when a frame is painted. Once it reaches
				// timerLimit the panel closes and the menu of the state being returned to is
				// reset.
				menuTimer+=frameDelay3;
				if (menuTimer>=timerLimit){
					menuTimer=0;
					dialogPanel=null;
					System.gc();
					if (nextState==19&&actionMenu2!=null) actionMenu2.reset();
					if (nextState==32&&itemMenu!=null) itemMenu.reset();
				}
			} 
			if (confirmMenu!=null) confirmMenu.draw(g);
			break;
		case 20:  // 详细信息界面 
			drawPanel(g, 0, 0, 128, 128, true);		
			for (int i = 0;i<frameImages[1].length;i++){ 
				if (i==selectedIndex){
					drawPanel(g, 7+i*18-2, 5, frameImages[1][i].getWidth()+4, frameImages[1][i].getHeight()+4, false);
				}
				g.drawImage(frameImages[1][i], 7+i*18, 7, 20);
			}
			g.drawImage(cachedIcons[2], 7, 40, 20);
			drawOutlinedText(g, ((BattleUnit) activeEntities.elementAt(selectedIndex)).name, 70, 5,highlightColor2, highlightColor);
			g.drawImage(cachedIcons[3], 60, 23, 20);
			detailMenu.draw(g);
			g.drawImage(cachedIcons[1], 7, 28, 20);
			drawNumberString(g, numberImage,  gold+"", 26, 28, 6, 0);
			byte playerType = ((BattleUnit) activeEntities.elementAt(selectedIndex)).type; 
			// type indexes three-element arrays, so it must be 0 to 2. Rows 5 and 6 show the pairs
			// atkBonus/attack and curSpeed/defense.
			int values[] = {baseHp[playerType], currentHp[playerType], attackArray[playerType], baseAttackArray[playerType], growthArray[playerType], atkBonus[playerType],curSpeed[playerType], attack[playerType], defense[playerType]};
			for (int i=0;i<values.length-2;i++) {
				if (i<5) {drawNumberString(g, numberImage, values[i]+"", 29, 42+12*i, 6, 0);}
				else {drawNumberString(g, numberImage, values[i]+"/"+values[i+2], 29, 42+12*i, 6, 0);}
			}
			if (infoMenu!=null) {
				infoMenu.draw(g);
			}
			if (pendingAction==25) {
				 if (infoMenu!=null){
					 infoMenu=null;
					System.gc();
				 }
				this.active=false;
			}
			break;
		case 75:
			tradeMenu.draw(g);		
			break;
		}
		switch(state){
		case 101:
			g.drawImage(backgroundImage, 0, 0, 20);
			String sss=saveMenu.items[saveMenu.getSelected()];
		    int widthxx=measureText(sss, font);
			int startx=(SCR_WIDTH-widthxx)/2;
			g.drawImage(alphabetImage, startx-12+this.animTick%3, 90, 20);
			drawImageArgb(g, alphabetImage, startx+5-this.animTick%3+widthxx, 90, blinkFlag);
			// The entry at index count shows the no-save text in the warning colour.
			if(saveMenu.getSelected()==saveMenu.count){
			    drawOutlinedText(g,"没有存档",startx,88,0,warnColor);
				break;
			}
			drawOutlinedText(g,sss,startx,88,0,highlightColor);
			break;
		case 102:
			g.setColor(clearColor);
			g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
			endMenu.draw(g);
			break;
		}
    }

    public void paintFighters(Graphics g) {
		if (jumping){
			for (int i=0;i<allFighters.length;i++){
				// The fighter in activeSlots[0] is drawn on the jump path even when its dead flag
				// is set. Every other fighter is drawn only while alive.
				if (i!=activeSlots[0]){
					if (!allFighters[i].dead) allFighters[i].drawAt(g, cellX[i], cellY[i]);
				} else {
					// While pauseTicks remain, step 4 is pushed back to 3 each frame, holding the
					// fighter near the top of the arc. Reaching step 8 arms two such pauses.
					if (this.bounceStep==4&&pauseTicks>0){
						this.bounceStep--;
						pauseTicks--;
					}
					int savedStep=this.bounceStep;
					// Steps past 5 are drawn as step 5, so the fighter stays in its landing pose;
					// savedStep puts the real counter back afterwards.
					if (this.bounceStep>=5) this.bounceStep=5;
					// height of the jump arc for the current step
					int offset=Math.abs((this.bounceStep-3)*(this.bounceStep-3)*(this.bounceStep-3)*(this.bounceStep-3)*(this.bounceStep-3))-32;
					allFighters[activeSlots[0]].jumpOffset=offset;
					// Besides the arc offset, the fighter moves 9 px per step plus deltaX/5 and
					// deltaY/5 per step, measured back from centerX and centerY.
					allFighters[activeSlots[0]].drawAt(g, centerX-this.bounceStep*9-this.bounceStep*deltaX/5, centerY-this.bounceStep*9-this.bounceStep*deltaY/5+offset);
					this.bounceStep=savedStep;
					if (this.bounceStep==8) pauseTicks=2;
				}
			}
		} else if (showDamage){
			// The hit animation starts at step 1. The damage number rises 2 px per step above the
			// hit image.
			if (this.bounceStep==1) allFighters[activeUnit].playAnim(3);
			drawOutlinedText(g, "-"+damageValue, anchorX+cellX[activeUnit],
					anchorY+cellY[activeUnit]-hitImage.getHeight()-10-this.bounceStep*2, 0, highlightColor);
			for (int i=0;i<allFighters.length;i++){
				if (!allFighters[i].dead) allFighters[i].drawAt(g, cellX[i], cellY[i]);
			}
		} else {
			for (int i=0;i<allFighters.length;i++){
				if (!allFighters[i].dead) allFighters[i].drawAt(g, cellX[i], cellY[i]);
			}
		}
    }
}
