import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.FileInputStream;

public class Map{
  //these blocks make a 3 dimensional array of chars (z, x, y).
  //This 3d bit allows us to have a HUGE map and to easily switch between
  //different parts of the map.
  //Only one level of the map is active at a time.
  /***********************************************************
   * Constants and Statics
   ***********************************************************/
  public static final int DEFAULT_CELLSIZE = 12;
  public static int CELLSIZE = DEFAULT_CELLSIZE; //this allows you to change the size of the cells

  public static int MULT = 1; //more than 1 increases the scale of the cells
  public static Color skyColor=new Color(64,64,255);
  public static final Color brown = new Color(196,196,128);
  public int time=250; //time limit, read from the level file

  //z,x,y
  private String[] sublevMsg; //message that shows up when you enter a sublevel
  private char[][][] map;
  private char[][][] saveState=null;
  private int curZ=0;

  //load a Map from disk
  public Map(String fileName){
    //The first character is a single digit giving the number of sublevels
    //that follow level 0.
    //Next, a 3 character encoded integer gives the time limit (multiplied by 20).
    //Each sublevel starts with its width (3 digits) and height (2 digits),
    //followed by the rest of that line, a line with the sublevel message
    //and then one line of cells per row, starting at the top.
    try(DataInputStream dis = new DataInputStream(new FileInputStream(fileName))){
      // Only one digit is read, so a file holds at most 10 levels (ids 0-9). For level 0, the
      // width and height follow the time digits on the same line with no separator. For example,
      // "201510012" gives 3 levels, time 300, width 100 and height 12.
      int levelCount = Integer.parseInt(new String(new char[]{(char)dis.readByte()}));
      time = 20*Integer.parseInt(new String(new char[]{(char)dis.readByte(), (char)dis.readByte(), (char)dis.readByte()}));

      // The array has levelCount+1 entries because level 0 comes before the sublevels.
      map = new char[levelCount+1][][];
      sublevMsg = new String[levelCount+1];
      int x, y, z;
      byte[] msgb=new byte[255];
      for(z=0; z<=levelCount; z++){
        int sizeX = Integer.parseInt(new String(new char[]{(char)dis.readByte(), (char)dis.readByte(), (char)dis.readByte()}));
        int sizeY = Integer.parseInt(new String(new char[]{(char)dis.readByte(), (char)dis.readByte()}));

        // The rest of the header line is skipped up to CR. Lines must end in CR LF, and reaching
        // end of file here stops the load.
        while(dis.readByte()!='\r'){/*skip to the end of the line*/}
        if(dis.readByte() != '\n'){ throw new Exception("Missing LF in 1rst line"); }

        int msgLen=0;
        byte b;
        // The message may hold at most 255 bytes. A longer one overruns msgb, and the load stops
        // in the catch below.
        while((b=dis.readByte()) != '\r'){ //read the sublevel message
          msgb[msgLen++] = b;
        }
        if(dis.readByte() != '\n'){ throw new Exception("Missing LF in 1rst line"); }
        // The message bytes are decoded with the platform default charset.
        sublevMsg[z] = new String(msgb, 0, msgLen);


        // Levels are indexed [x][y], so each file row fills one y value across all columns.
        map[z] = new char[sizeX][sizeY];
        for(y=0; y<sizeY; y++){
          for(x=0; x<sizeX; x++){
            // Bytes are signed, so a map byte of 0x80 or above becomes a char from 0xff80 up, with
            // its id bits set. Map cells should therefore be 7-bit ASCII.
            map[z][x][y]=(char)dis.readByte();
          }

          // Each row must hold exactly sizeX cells followed by CR LF. Any other byte here aborts
          // the load.
          if(dis.readByte() != '\r'){ throw new Exception("Missing CR"); }
          if(dis.readByte() != '\n'){ throw new Exception("Missing LF"); }
        }
      }
    }catch(Exception e){
      System.out.println("Can't load level: "+fileName+"\n\treason:"+e);
      throw new IllegalArgumentException("Can't load level: "+fileName, e);
    }

    //preprocess the map
    for(int z=0; z<map.length; z++){
      // Every level must be at least one cell wide, since its height is read from column 0. All
      // rewritten cells are above '9', so none is taken as a digit again later in the scan.
      for(int y=0; y<map[z][0].length; y++){
        for(int x=0; x<map[z].length; x++){
          //should contain an action?
          if((map[z][x][y]>='0' && map[z][x][y]<='9') || map[z][x][y]=='P'){
            if(map[z][x][y]=='P'){
              map[z][x][y]=':'; //'P' marks the sublevel entrance (id 10)
            }
            // Cells holding an action are packed as follows: the tile character goes in bits 0-6,
            // the direction in bits 7-10 and the digit in bits 11-14 (10 for 'P'). For example,
            // digit 2 with a pipe below gives 0x01fc + (2<<11) = 0x11fc; its &127 is '|', its
            // (&0x7ff)>>7 is 3 and its >>11 is 2. Only the first matching branch applies, in this
            // order: gate above, 'g' above, pipe below, pipe above, pipe left, pipe right, 'Y'
            // below. A digit that matches none stays a plain digit char.
            if(mapAt(z, x, y-1)=='G'){
              // The chars written above and beside the gate all have 'g' in their low 7 bits. No
              // collision test lists 'g', so these cells are passable.
              setAt(z, x, y-1, 'ç'); //set the space above the Gate to cover the Gate image (which is behind it)
              //set the surrounding background tiles
              setAt(z, x-1, y-1, 'ŧ');
              setAt(z, x+1, y-1, 'ǧ');
              setAt(z, x-1, y, 'ɧ');
              setAt(z, x+1, y, '˧');
              //now set this location to store the action
              setAt(z, x, y, (char)('\u0347' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x, y-1)=='g'){
              setAt(z, x, y-1, 'ϧ'); //set the space above the Gate to cover the Gate image (which is behind it)
              //now set this location to store the action
              setAt(z, x, y, (char)('\u00c7' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x, y+1)=='|' || mapAt(z, x, y+1)=='\\'){
              int y1=y;
              // The walk stops at the first cell that is not '|', or at the map edge, where mapAt
              // returns 0. A '\\' neighbour is left as it is.
              while(mapAt(z, x, ++y1)=='|'){
                // 'ü' and 'ż' keep '|' in their low 7 bits, so pipe bodies collide as '|'. They
                // carry direction 1 or 2, which matches no portal case in doAction.
                setAt(z, x, y1, 'ü');
              }
              setAt(z, x, y, (char)('\u01fc' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x, y-1)=='|' || mapAt(z, x, y-1)=='\\'){
              int y1=y;
              while(mapAt(z, x, --y1)=='|'){
                setAt(z, x, y1, 'ü');
              }
              setAt(z, x, y, (char)('\u027c' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x-1, y)=='|' || mapAt(z, x-1, y)=='\\'){
              int x1=x;
              while(mapAt(z, --x1, y)=='|'){
                setAt(z, x1, y, 'ż');
              }
              setAt(z, x, y, (char)('\u02fc' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x+1, y)=='|' || mapAt(z, x+1, y)=='\\'){
              int x1=x;
              while(mapAt(z, ++x1, y)=='|'){
                setAt(z, x1, y, 'ż');
              }
              setAt(z, x, y, (char)('\u037c' + ((map[z][x][y]-48)<<11)));
            }else if(mapAt(z, x, y+1)=='Y'){
              // The switch id goes into the 'Y' below. The digit cell itself is left as a plain
              // digit.
              setAt(z, x, y+1, (char)('Y' + ((map[z][x][y]-48)<<11)));
            }
          }
        }
      }
    }
    // The snapshot is taken after packing, so restoreMapState puts back packed cells, not the raw
    // file chars.
    saveMapState();
  }
  /**
   * Out-of-range reads return 0 and out-of-range writes are ignored, so the neighbour probes in
   * the constructor work on edge cells.
   */
  private char mapAt(int z, int x, int y){
    if(z<0 || z>=map.length || x<0 || x>=map[z].length || y<0 || y>=map[z][x].length){
      return 0;
    }
    return map[z][x][y];
  }
  private void setAt(int z, int x, int y, char c){
    if(z<0 || z>=map.length || x<0 || x>=map[z].length || y<0 || y>=map[z][x].length){
      return;
    }
    map[z][x][y]=c;
  }
  public int mapWidth(){
    return map[curZ].length;
  }
  /**
   * This needs the active level to be at least one cell wide.
   */
  public int mapHeight(){
    return map[curZ][0].length;
  }
  public Point getPortalEntrance(){
    //search the map for a portal which has direction 10
    for(int x=0; x<map[curZ].length; x++){
      for(int y=0; y<map[curZ][0].length; y++){
        // Bits 11-15 hold the cell's id, and 'P' cells are packed with 10. The scan runs column by
        // column, so when there are several entrances the leftmost one wins. When there is none,
        // (0,0) is returned.
        if(((map[curZ][x][y]&0xf800)>>11)==10){
          return new Point(x, y);
        }
      }
    }
    return new Point(0, 0);
  }

  public String getSubLevMsg(){
    return sublevMsg[curZ];
  }

  public void saveMapState(){
    // Each cell is copied, so later edits to map leave the snapshot unchanged.
    saveState = new char[map.length][][];
    for(int z=0; z<map.length; z++){
      saveState[z] = new char[map[z].length][map[z][0].length];
      for(int x=0; x<map[z].length; x++){
        for(int y=0; y<map[z][0].length; y++){
          saveState[z][x][y] = map[z][x][y];
        }
      }
    }
  }

  /**
   * Only level curZ is restored, and it becomes the active one. Other levels keep their current
   * cells. The switch compares the full char, so packed cells always take the default branch.
   */
  public void restoreMapState(int curZ){
    this.curZ=curZ;
    for(int y=0; y<map[curZ][0].length; y++){
      for(int x=0; x<map[curZ].length; x++){
        switch(saveState[curZ][x][y]){
          case 'a': //if saveState is a hit block, don't do anything
          case 'M': //if it is mario, then don't do anything, let the mario spawn take care of it
          case 'S': //if it is a save point, don't do anything
          case 'z': //if it a coin don't do anything
            break;
          case 'u': //if it is an unrevealed mushroom, just need a normal brick for map
            map[curZ][x][y] = 'm';
            break;
          default:
            map[curZ][x][y] = saveState[curZ][x][y];
        }
      }
    }
  }

  /**
   * paints the visible part of the map, starting at the given cell
   */
  public void paint(int startX, int startY, int viewW, int viewH, Graphics2D g){
    if(GMedia.getImage("sky") != null){
      g.drawImage(GMedia.getImage("sky"), 0, 0, viewW*CELLSIZE, viewH*CELLSIZE, MVBOffMario.gp);
    }else{
      g.setColor(skyColor);
      g.fillRect(0, 0, viewW*CELLSIZE, viewH*CELLSIZE);
    }
    for(int y=0; y<viewH && startY+y<map[curZ][0].length; y++){
      for(int x=0; x<viewW && startX+x<map[curZ].length; x++){
        // Mask 2047 keeps the tile and direction bits but drops the id. A packed cell's image is
        // therefore looked up by tile and direction alone, so pipes with the same direction share
        // an image whatever level they lead to.
        paintCell((char)(map[curZ][startX+x][startY+y] & 2047), g, CELLSIZE*x+GCanvas.offX*MULT, CELLSIZE*y+GCanvas.offY*MULT);
      } 
    }
  }
  /**
   * When an image named by the cell char exists, it replaces the fallback drawing below.
   */
  private void paintCell(char c, Graphics2D g, int x, int y){
    //check to see if the GMedia image works first
    if(GMedia.getImage(c+"")!=null){
      g.drawImage(GMedia.getImage(c+""), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
      return;
    }
    switch(c){
      case ';': //portal right
        g.setColor(Color.green);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        g.setColor(new Color(255, 255, 128)); //lighten, but leave some of the green in it.
        g.fillRect(x, y, CELLSIZE, 2*MULT);
        g.fillRect(x+CELLSIZE-2*MULT, y, 2*MULT, CELLSIZE);
        break;
      // Each switch-gated brick is drawn under the same switch condition that isFloor uses for it,
      // so it shows exactly when it can be stood on. Change the two together.
      case '*': //switch-gated brick
        if(MVBOffMario.switches[8]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.blue);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case 'S': //save point
        g.setColor(Color.blue);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
      case 'k': //portal left
        g.setColor(Color.green);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        g.setColor(new Color(255, 255, 128)); //lighten, but leave some of the green in it.
        g.fillRect(x, y, CELLSIZE, 2*MULT);
        g.fillRect(x, y, 2*MULT, CELLSIZE);
        break;
      case 'p': //portal up (3x1)
        g.setColor(new Color(160, 160, 96)); //fill with dark brown behind portal
        g.fillRect(x, y, CELLSIZE-2*MULT, CELLSIZE);
        break;
      case 'l': //portal up (2x1)
        g.setColor(Color.green);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        g.setColor(new Color(255, 255, 128));
        g.fillRect(x, y, CELLSIZE, 2*MULT);
        break;
      case 'i': //portal down (3x1)
        g.setColor(new Color(160, 160, 96)); //fill with dark brown behind portal
        g.fillRect(x+2*MULT, y, CELLSIZE-2*MULT, CELLSIZE);
        break;
      case 'h': //portal down (2x1)
        g.setColor(brown);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
      case 'o': //portal (standing up down)
        g.setColor(new Color(160, 160, 96)); //fill with dark brown behind portal
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
      case 'c': //portal
        g.setColor(Color.white);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
      case '^': //switch-gated brick
        if(!MVBOffMario.switches[6]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.green);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case 'b': //brick block
      case 'd': //used brick block
        g.setColor(Color.black);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
      case '(': //switch-gated brick
        if(MVBOffMario.switches[9]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.green);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '&': //switch-gated brick
        if(MVBOffMario.switches[7]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.yellow);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '@': //switch-gated brick
        if(!MVBOffMario.switches[2]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.yellow);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '$': //switch-gated brick
        if(!MVBOffMario.switches[4]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.yellow);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '%': //switch-gated brick
        if(!MVBOffMario.switches[5]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.blue);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '#': //switch-gated brick
        if(!MVBOffMario.switches[3]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.red);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case '!': //on/off-switched brick
        if(!MVBOffMario.switches[1]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
          g.setColor(Color.blue);
          g.drawRect(x, y, CELLSIZE, CELLSIZE);
          g.drawRect(x+1, y+1, CELLSIZE-2, CELLSIZE-2);
        }
        break;
      case ')': //on/off-switched brick
        if(!MVBOffMario.switches[0]){
          g.drawImage(GMedia.getImage("b"), x, y, CELLSIZE, CELLSIZE, MVBOffMario.gp);
        }
        break;
      case 'm': //mushroom brick (shows blocked yellow)
      case 'u': //unrevealed question mark
        g.setColor(Color.yellow);
        g.fillRect(x, y, CELLSIZE, CELLSIZE);
        break;
    }
  }

  /**
   * activates monsters in a given range
   */
  public void activate(int startX, int startY, int width, int height){
    // startX may be negative, because activateCell drops columns left of 0.
    for(int y=0; y<height && startY+y<map[curZ][0].length; y++){
      for(int x=0; x<width && startX+x<map[curZ].length; x++){
        activateCell(startX+x, startY+y);
      } 
    }
  }
  private void activateCell(int x, int y){
    if(x<0 || x>map[curZ].length || y<0 || y>map[curZ][0].length)
      return;
    // The full char is compared, so packed cells never spawn. Each spawn marker becomes ',' so it
    // fires once, until restoreSpawn puts it back.
    switch(map[curZ][x][y]){
      case 'X':
        Baddie testBaddie = new Baddie('B', x, y, curZ);
        MVBOffMario.gen.addSprite(testBaddie);
        map[curZ][x][y]=',';
        break;
      case 'B': //Baddie
        Baddie baddie = new Baddie('B', x, y, curZ);
        MVBOffMario.gen.addSprite(baddie);
        map[curZ][x][y]=',';
        break;
      case 'C': //Cloud
        Cloud cloud = new Cloud(x, y, curZ);
        MVBOffMario.gen.addSprite(cloud);
        map[curZ][x][y]=',';
        break;
      case 'M': //Mario
        MVBOffMario.mario = new Mario(x, y, curZ);
        MVBOffMario.gen.addSprite(MVBOffMario.mario);
        //if the mario is to spawn in this cell in the future, clear the position
        map[curZ][x][y]=',';
        break;
    }
  }

  public void restoreSpawn(char c, int x, int y, int z){
    if(x<0 || x>=map[z].length || y<0 || y>=map[z][0].length)
      return;
    // Only a cell that still holds ',' gets its marker back, so any tile placed there since is
    // kept. A used save point also becomes ','.
    if(map[z][x][y]==',')
      map[z][x][y]=c;
  }

  /***********************************************************
   * Collision checking (how collisions shall be handled with the different tiles)
   ***********************************************************/
  public static class HitInfo{
    /**
     * newLoc is a pixel coordinate on the hit axis and a multiple of 12. It is y for floor and
     * roof hits and x for wall hits.
     */
    int newLoc; //where to put the sprite if there is a hit
    int type; //first or second hit in the sprite's iteration step?
    int actX; //the map x location of the cell of interest
    int actY; //the map y location of the cell of interest
    int actDir; //direction of the action that I have perceived
    /**
     * NOT_SOLID goes in newLoc and NO_ACTION in actX, and both are -999.
     */
    public static int NOT_SOLID=-999; //newLoc of a hit on an action cell that is not solid
    public static int FIRST=1, SECOND=2; //type constants

    //many tiles will have special properties which depend upon the directions that they can be hit from
    public static int NO_ACTION=-999; //actX when the hit cell holds no action
    public static int FLOOR=1;
    public static int ROOF=2;
    public static int RIGHT_WALL=3;
    public static int LEFT_WALL=4;

    public HitInfo(int newLoc, int type, int actX, int actY, int actDir){
      this.newLoc=newLoc; this.type=type; this.actX=actX; this.actY=actY; this.actDir=actDir;
    }
    public String toString(){
      return "Hit "+(newLoc==NOT_SOLID ? "NOT SOLID" : (type==FIRST ? "FIRST" : "SECOND"))+" loc="+newLoc+" act="+
        (actX==NO_ACTION? "NONE":(""+actX+","+actY+" "+(actDir==FLOOR ? "FLOOR" : (actDir==ROOF ? "ROOF" : (actDir==RIGHT_WALL? "RIGHT" : "LEF")))));
    }
  }

  /**
   * Assumes that there is room above the ground to put the given sprite
   * newX and newY store the expected values of the sprite's upper left corner
   * returns a HitInfo if a collision is present, null if no collision
   */
  public HitInfo checkFloor(Rectangle s, boolean canAction, boolean first, int newX, int newY){
    //translate the sprite into a rectangle of cells
    int x=s.x/DEFAULT_CELLSIZE, y=s.y/DEFAULT_CELLSIZE;
    // Cells here are always 12 px (DEFAULT_CELLSIZE), so collisions do not change with CELLSIZE.
    // For example, s.x=30 with width 12 gives x=2 and x2=3. Division truncates toward zero, so s.x
    // from -11 to -1 still yields cell 0.
    int y2=(s.y+s.height-1)/DEFAULT_CELLSIZE, x2=(s.x+s.width-1)/DEFAULT_CELLSIZE;

    // A sprite meets the floor only once its bottom edge reaches the next cell row. For example,
    // y=24 with height 12 gives y=y2=2 and no hit, while y=25 gives y2=3.
    if(y==y2) //always return null if not taking up more than one cell vertically
      return null;

    HitInfo hit=null;
    //check the lower left
    if(isFloor(x, y2)){
      // newLoc is 12*y, the top of the sprite's top cell row, and the sprite's top is put back
      // there.
      hit=new HitInfo(DEFAULT_CELLSIZE*y, first ? HitInfo.FIRST : HitInfo.SECOND, 
                      isAction(x, y2, HitInfo.FLOOR) && canAction ? x : HitInfo.NO_ACTION, y2, HitInfo.FLOOR);
    }else if(isAction(x, y2, HitInfo.FLOOR) && canAction){
      hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.FIRST : HitInfo.SECOND), x, y2, HitInfo.FLOOR);
    }
    
    //check the lower right
    if(isFloor(x2, y2)){
      // Only one hit is returned. The second corner replaces the first when there was no hit, when
      // the first was labelled SECOND, or (for a solid second corner) when the first was not
      // solid. The first flag decides which corner is labelled FIRST. The other three checks merge
      // their corners the same way.
      if(hit==null || hit.type != HitInfo.FIRST || hit.newLoc == HitInfo.NOT_SOLID){
        hit=new HitInfo(DEFAULT_CELLSIZE*y, (first ? HitInfo.SECOND : HitInfo.FIRST),
                        isAction(x2, y2, HitInfo.FLOOR) && canAction ? x2 : HitInfo.NO_ACTION, y2, HitInfo.FLOOR);
      }
    }else if(isAction(x2, y2, HitInfo.FLOOR) && canAction){
      if((hit == null || hit.type != HitInfo.FIRST)){
        hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.SECOND : HitInfo.FIRST), x2, y2,
                        HitInfo.FLOOR);
      }
    }
    return hit;
  }

  /**
   * Assumes the sprite was already adjacent to this level before moving first
   * newX and newY store the expected values of the sprite's upper left corner
   * returns a HitInfo if a collision is present, null if no collision
   */
  public HitInfo checkRoof(Rectangle s, boolean canAction, boolean first, int newX, int newY){
    //translate the sprite into a rectangle of cells
    int x=s.x/DEFAULT_CELLSIZE, y=s.y/DEFAULT_CELLSIZE;
    int y2=(s.y+s.height-1)/DEFAULT_CELLSIZE, x2=(s.x+s.width-1)/DEFAULT_CELLSIZE;
    HitInfo hit=null;

    if(y==y2) //always return null if not taking up more than one cell vertically
      return null;

    //no roof hit if the new position is not below the roof cell
    if(((newX+s.width-1<=x*DEFAULT_CELLSIZE && newX+1>=(x+1)*DEFAULT_CELLSIZE))
        || (newY<=y*DEFAULT_CELLSIZE)){
      return null;
    }

    //if the sprite is 24 high, use the cell above the lowest one
    if(s.height==24)
      y2=y2-1;

    //check the upper left
    if(isRoof(x, y)){
      // This places the sprite just under the roof row for heights 12 and 24. For example, s.y=13
      // with height 24 gives y=1 and y2=3, reduced to 2, so newLoc is 24.
      hit=new HitInfo(DEFAULT_CELLSIZE*y2, first ? HitInfo.FIRST : HitInfo.SECOND, 
                      isAction(x, y, HitInfo.ROOF) && canAction ? x : HitInfo.NO_ACTION, y, HitInfo.ROOF);
    }else if(isAction(x, y, HitInfo.ROOF) && canAction){
      hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.FIRST : HitInfo.SECOND), x, y,
                      HitInfo.ROOF);
    }
    
    //check the upper right
    if(isRoof(x2, y)){
      if(hit==null || hit.type != HitInfo.FIRST || hit.newLoc == HitInfo.NOT_SOLID){
        hit=new HitInfo(DEFAULT_CELLSIZE*y2, first ? HitInfo.SECOND : HitInfo.FIRST, 
                        isAction(x2, y, HitInfo.ROOF) && canAction ? x2 : HitInfo.NO_ACTION, y, HitInfo.ROOF);
      }
    }else if(isAction(x2, y, HitInfo.ROOF) && canAction){
      if(hit==null || hit.type != HitInfo.FIRST){
        hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.SECOND : HitInfo.FIRST), x2, y,
                        HitInfo.ROOF);
      }
    }
    
    return hit;
  }
  
  /**
   * Assumes that there is room to the left to put the given sprite
   * newX and newY store the expected values of the sprite's upper left corner
   * returns a HitInfo if a collision is present, null if no collision
   */
  public HitInfo checkLeftWall(Rectangle s, boolean canAction, boolean first, int newX, int newY){
    //translate the sprite into a rectangle of cells
    int x=s.x/DEFAULT_CELLSIZE, y=s.y/DEFAULT_CELLSIZE;
    int y2=(s.y+s.height-1)/DEFAULT_CELLSIZE, x2=(s.x+s.width-1)/DEFAULT_CELLSIZE;
    HitInfo hit=null;

    if(x==x2) //always return null if not taking up more than one cell horizontally
      return null;

    //check the upper left
    if(isWall(x, y)){
      // newLoc is 12*x2, which puts the sprite's left edge in the column right of the wall. For a
      // 12-wide sprite at s.x=30, x is 2 and newLoc is 36.
      hit=new HitInfo(DEFAULT_CELLSIZE*x2, first ? HitInfo.FIRST : HitInfo.SECOND, 
                      isAction(x, y, HitInfo.LEFT_WALL) && canAction ? x : HitInfo.NO_ACTION, y, HitInfo.LEFT_WALL);
    }else if(isAction(x, y, HitInfo.LEFT_WALL) && canAction){
      hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.FIRST : HitInfo.SECOND), x, y,
                      HitInfo.LEFT_WALL);
    }
    
    //check the lower left
    if(isWall(x, y2)){
      if(hit==null || hit.type != HitInfo.FIRST || hit.newLoc == HitInfo.NOT_SOLID){
        hit=new HitInfo(DEFAULT_CELLSIZE*x2, first ? HitInfo.SECOND : HitInfo.FIRST, 
                        isAction(x, y2, HitInfo.LEFT_WALL) && canAction ? x : HitInfo.NO_ACTION, y2, HitInfo.LEFT_WALL);
      }
    }else if(isAction(x, y2, HitInfo.LEFT_WALL) && canAction){
      if(hit==null || hit.type != HitInfo.FIRST){
        hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.SECOND : HitInfo.FIRST), x, y2,
                        HitInfo.LEFT_WALL);
      }
    }
    return hit;
  }

  /**
   * Assumes that there is room to the right to put the given sprite
   * newX and newY store the expected values of the sprite's upper left corner
   * returns a HitInfo if a collision is present, null if no collision
   */
  public HitInfo checkRightWall(Rectangle s, boolean canAction, boolean first, int newX, int newY){
    //translate the sprite into a rectangle of cells
    int x=s.x/DEFAULT_CELLSIZE, y=s.y/DEFAULT_CELLSIZE;
    int y2=(s.y+s.height-1)/DEFAULT_CELLSIZE, x2=(s.x+s.width-1)/DEFAULT_CELLSIZE;
    HitInfo hit=null;

    if(x==x2) //always return null if not taking up more than one cell horizontally
      return null;

    //check the upper right
    if(isWall(x2, y)){
      // newLoc is 12*x, which puts the sprite's left edge at the start of its left column. For a
      // 12-wide sprite at s.x=30, newLoc is 24, so its right edge ends before wall column 3.
      hit=new HitInfo(DEFAULT_CELLSIZE*x, first ? HitInfo.FIRST : HitInfo.SECOND, 
                      isAction(x2, y, HitInfo.RIGHT_WALL) && canAction ? x2 : HitInfo.NO_ACTION, y, HitInfo.RIGHT_WALL);
    }else if(isAction(x2, y, HitInfo.RIGHT_WALL) && canAction){
      hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.FIRST : HitInfo.SECOND), x2, y,
                      HitInfo.RIGHT_WALL);
    }
    
    //check the lower right
    if(isWall(x2, y2)){
      if(hit==null || hit.type != HitInfo.FIRST || hit.newLoc == HitInfo.NOT_SOLID){
        hit=new HitInfo(DEFAULT_CELLSIZE*x, first ? HitInfo.SECOND : HitInfo.FIRST, 
                        isAction(x2, y2, HitInfo.RIGHT_WALL) && canAction ? x2 : HitInfo.NO_ACTION, y2, HitInfo.RIGHT_WALL);
      }
    }else if(isAction(x2, y2, HitInfo.RIGHT_WALL) && canAction){
      if(hit==null || hit.type != HitInfo.FIRST){
        hit=new HitInfo(HitInfo.NOT_SOLID, (first ? HitInfo.SECOND : HitInfo.FIRST), x2, y2,
                        HitInfo.RIGHT_WALL);
      }
    }
    return hit;
  }

  /*Actions!*/
  private boolean enterPortal(int x, int y){
    //try to perform this action if the sub level is set up
    int subLev=(map[curZ][x][y]&0xf800)>>11;
    // Ids 0-9 name a target level. Id 10, the entrance marker, is never entered as a portal.
    if(subLev>=0 && subLev<=9){
      // curZ must change before getPortalEntrance, because that method searches only the active
      // level. subLev must also be a level index below map.length.
      curZ=subLev; //switch the active level over
      //move mario to the portal entrance position, then set the correct direction
      Point entrance=getPortalEntrance();
      MVBOffMario.mario.duckSelf(); //mario appears ducked
      MVBOffMario.mario.moveTo(entrance.x*DEFAULT_CELLSIZE, entrance.y*DEFAULT_CELLSIZE);
      // Bits 7-10 of the entrance cell set Mario's starting motion. 5 gives velX 5, 6 gives velX
      // -5 and 3 gives velY 5. Any other value leaves velX at 0 and velY at 0.01.
      int entranceDir=(map[curZ][entrance.x][entrance.y]&0x780)>>7;
      MVBOffMario.mario.velX=entranceDir==5 ? 5 : (entranceDir==6 ? -5 : 0);
      MVBOffMario.mario.velY=entranceDir==3 ? 5 : 0.01;
      MVBOffMario.mario.accelX=0; MVBOffMario.mario.accelY=0; //reset acceleration
      //get all the baddies out!
      MVBOffMario.gen.killAll();
      // Mario is added after killAll, so clearing the sprites cannot drop him. Spawns are then
      // activated in a 19-column band, starting 4 columns left of the entrance and covering the
      // full height.
      MVBOffMario.gen.addSprite(MVBOffMario.mario);
      //build the active region
      activate(entrance.x-4, 0, 19, this.mapHeight());
      //show the sub level message
      MVBOffMario.gp.showMessage(sublevMsg[curZ], Color.yellow, 12, 2000);
      return true;
    }
    return false;
  }
  
  /**
   * returns true and enters the linked room if the space was a door
   */
  public boolean checkDoor(int x, int y){
    //check the bounds
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return false;
    //check to see if the current map location is a door
    switch(map[curZ][x][y]&127){
      // Masking with 127 matches every packed gate, whatever its id and direction.
      case 'G': //Gate (warp between sublevels)
        return enterPortal(x, y);
    }
    return false;
  }

  private void showBrickBreak(int x, int y){
    Sprite testBrick1 = new Sprite((char)0, x, y, curZ, x*DEFAULT_CELLSIZE, y*DEFAULT_CELLSIZE, 6,6);
    testBrick1.img = GMedia.getImage("BrickPiece");
    testBrick1.velX=-5; testBrick1.velY=-5; testBrick1.lifespan=20;
    MVBOffMario.gen.addSprite(testBrick1);
    testBrick1 = new Sprite((char)0, x, y, curZ, x*DEFAULT_CELLSIZE+6, y*DEFAULT_CELLSIZE,6,6);
    testBrick1.img = GMedia.getImage("BrickPiece");
    testBrick1.velX=5; testBrick1.velY=-5; testBrick1.lifespan=20;
    MVBOffMario.gen.addSprite(testBrick1);
    testBrick1 = new Sprite((char)0, x, y, curZ, x*DEFAULT_CELLSIZE+6, y*DEFAULT_CELLSIZE+6, 6,6);
    testBrick1.img = GMedia.getImage("BrickPiece");
    testBrick1.velX=5; testBrick1.velY=0.5; testBrick1.lifespan=20;
    MVBOffMario.gen.addSprite(testBrick1);
    testBrick1 = new Sprite((char)0, x, y, curZ, x*DEFAULT_CELLSIZE, y*DEFAULT_CELLSIZE+6, 6,6);
    testBrick1.img = GMedia.getImage("BrickPiece");
    testBrick1.velX=-5; testBrick1.velY=0.5; testBrick1.lifespan=20;
    MVBOffMario.gen.addSprite(testBrick1);
  }

  /**
   * performs an action at the given location into the map, given the direction
   * of the action
   */
  public void doAction(HitInfo hit){
    // A hit without an action has actX NO_ACTION (-999). That fails the bounds check below, so
    // such a hit does nothing.
    int x=hit.actX, y=hit.actY, dir=hit.actDir;

    //bounds check
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return;
    // Packed cells act by their tile character only.
    switch(map[curZ][x][y]&127){
      case 'Z': //level exit point
        MVBOffMario.mario.passLevel();
        break;
      case 'a': //hit block (coin) (should create a coin from the block above and then disappear)
        if(dir == HitInfo.ROOF){
          map[curZ][x][y]='.'; //a cleared space, no block
          Sprite coin = new Sprite((char)0, x, y, curZ);
          coin.img=GMedia.getImage("z");
          coin.lifespan=10;
          coin.velY=-5;
          MVBOffMario.addScore(1);
          GMedia.playSound("coin");
          MVBOffMario.gen.addSprite(coin);
        }
        break;
      case 'S': //save point
        map[curZ][x][y]=','; //make it a spawn for mario, and clear the space
        //set the save position as mario's new spawn location
        MVBOffMario.mario.cellX=x; MVBOffMario.mario.cellY=y; MVBOffMario.mario.cellZ=curZ;
        MVBOffMario.mario.saveLifespan = MVBOffMario.mario.lifespan;
        MVBOffMario.gp.showMessage("Save Point", new Color(0,0,128), 9, 2000);
        break;
      case 'Y': //switch; the switch id is stored in the upper bits of the cell
        if(dir != HitInfo.FLOOR) break;
        // A 'Y' with no digit above it has id 0.
        int switchId=(map[curZ][x][y]&0xf800)>>11;
        map[curZ][x][y]='.'; //the switch is used up
        showBrickBreak(x, y);
        // Only ids 0 and 4-9 toggle a switch. Ids 1-3 and 10 still break the block, but toggle
        // nothing.
        if((switchId>3 && switchId<10) || switchId==0){
          MVBOffMario.switches[switchId]=!MVBOffMario.switches[switchId];
          System.out.println("Switch "+switchId+": "+MVBOffMario.switches[switchId]);
        }
        break;
      case 'z': //coin: collect it
        map[curZ][x][y]='.';
        MVBOffMario.addScore(1);
        GMedia.playSound("coin");
        break;
      case 'b': //brick block (breaks when hit from below)
      case 'e': //brick block
        if(dir != HitInfo.ROOF) break;
        map[curZ][x][y]='.'; //now an empty space
        showBrickBreak(x, y);
        MVBOffMario.gen.killInBounds(x*DEFAULT_CELLSIZE, (y-1)*DEFAULT_CELLSIZE, DEFAULT_CELLSIZE,DEFAULT_CELLSIZE); //kill anything that is sitting on the brick
        break;
      case 'd': //used brick block.  Turns into an 'e' when hit
        if(dir != HitInfo.ROOF) break;
        // A used brick takes two hits from below: 'd' becomes 'e', and 'e' breaks on the next hit.
        map[curZ][x][y]='e';
        break;
      case 'm': //mushroom brick
        if(dir != HitInfo.ROOF) break;
        map[curZ][x][y]='.'; //a cleared space, no block
        //spawn a mushroom from the brick
        Goodie testMush = new Goodie('m', x, y, curZ);
        MVBOffMario.gen.addSprite(testMush);
        break;
      case 'u': //unrevealed
        if(dir != HitInfo.ROOF) break;
        map[curZ][x][y]='.'; //a cleared space, no block
        Goodie testUnknown = new Goodie('u', x, y, curZ);
        MVBOffMario.gen.addSprite(testUnknown);
        break;
      case 'v': //unrevealed question mark
        if(dir != HitInfo.ROOF) break;
        map[curZ][x][y]='z'; //block is now a coin
        break;

      case 'q': //question mark brick
        if(dir != HitInfo.ROOF) break;
        map[curZ][x][y]='.'; //a cleared space, no block
        //spawn a goodie or a coin from the brick
        if(Math.random()>0.6){
          Goodie mushOrUnknown = new Goodie((Math.random()>0.2 ? 'm' : 'u'), x, y, curZ);
          MVBOffMario.gen.addSprite(mushOrUnknown);
        }else{
          Sprite coin = new Sprite((char)0, x, y, curZ);
          coin.img=GMedia.getImage("z");
          coin.lifespan=10;
          coin.velY=-5;
          MVBOffMario.addScore(1);
          GMedia.playSound("coin");
          MVBOffMario.gen.addSprite(coin);
        }
        break;
      case '|':
        // The direction bits pick the portal kind. Pipe bodies (directions 1 and 2) and unpacked
        // '|' (direction 0) match no case.
        switch((map[curZ][x][y]&0x7ff)>>7){
          case 3: //portal down
            if(dir == HitInfo.FLOOR && MVBOffMario.mario.isDown()){
              enterPortal(x, y);
            }
            break;
          case 4: //portal up
            if(dir == HitInfo.ROOF && MVBOffMario.mario.isUp()){
              enterPortal(x, y);
            }
            break;
          case 5: //portal right
            if(dir == HitInfo.LEFT_WALL && MVBOffMario.mario.isSmall()){
              enterPortal(x, y);
            }
            break;
          case 6: //portal left
            if(dir == HitInfo.RIGHT_WALL && MVBOffMario.mario.isSmall()){
              enterPortal(x, y);
            }
            break;
        }
        break;
    }
  }
  /**
   * checks whether the given location holds an action for the given hit direction
   */
  public boolean isAction(int x, int y, int type){
    //check the coordinates along the path
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return false;
    switch(map[curZ][x][y]&127){
      case 'a': //hit block (contains a coin)
      case 'u': //unrevealed
      case 'v': //unrevealed question mark
      case 'b': //brick block
      case 'd': //used brick block
      case 'e': //brick block
        if(type != HitInfo.ROOF) return false;
        return true;
      case 'Z': //level exit point
      case 'S': //save point
        return true;
      case '|': //portal
        // Id 10, the entrance, is not an action.
        int subLev=(map[curZ][x][y]&0xf800)>>11;
        if(subLev>=0 && subLev<=9){
          return true;
        }
        return false;
      case 'q': //'?'
      case 'm': //mushroom brick
        if(type != HitInfo.ROOF) return false;
        return true;
      case 'z': //coin
        return true;
      
      case 'Y': //switch (switches the disappearing brick tiles)
        if(type != HitInfo.FLOOR) return false;
        return true;
    }
    return false;
  }

  /**
   * Determines if a floor is at the specified cell
   */
  public boolean isFloor(int x, int y){
    // Cells outside the level are never floor, so a sprite below the last row finds nothing to
    // stand on.
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return false;
    //check the ground
    switch(map[curZ][x][y]&127){
      case '!': //on/off switched brick
        return !MVBOffMario.switches[1];
      case '#': //switch-gated brick
        return !MVBOffMario.switches[3];
      case '@': //switch-gated brick
        return !MVBOffMario.switches[2];
      case '(': //switch-gated brick
        return MVBOffMario.switches[9];
      case '^': //another off-gated brick
        return !MVBOffMario.switches[6];
      case '%': //another off-gated brick
        return !MVBOffMario.switches[5];
      case '&': //another on-gated brick
        return MVBOffMario.switches[7];
      case '$': //another off-gated brick
        return !MVBOffMario.switches[4];
      case '*': //another on-gated brick
        return MVBOffMario.switches[8];
      case ')': //on/off switched brick
        return !MVBOffMario.switches[0];
      case 'k': //portal left
      case ';': //portal right
        return true;
      case 'p': //portal up (3x1)
      case 'l': //portal up (2x1)
      case 'i': //portal down (3x1)
      case 'h': //portal down (2x1)
      case 'o': //portal (standing up down)
      case 'f':
      case '|': // portals
      case 'm': //mushroom brick
      case 'u': //unrevealed coin brick
      case 'v': //unrevealed question mark
      case 'q': //coin brick
      case 'a': //hit block (contains a coin)
      case 'b': //basic brick block
      case 'd': //used brick block
      case 'e': //used brick block
      case '\\': //half-ramp up (\)
      case 'Y': //switch
        return true;
    }
    return false;
  }
  /**
   * Determines if a roof is at the specified cell
   */
  public boolean isRoof(int x, int y){
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return false;
    //check the ground
    switch(map[curZ][x][y]&127){
      case '!': //off switched brick
        return !MVBOffMario.switches[1];
      case '#': //switch-gated brick
        return !MVBOffMario.switches[3];
      case '@': //switch-gated brick
        return !MVBOffMario.switches[2];
      case '(': //brick
        return MVBOffMario.switches[9];
      case '^': //brick
        return !MVBOffMario.switches[6];
      case '%': //brick
        return !MVBOffMario.switches[5];
      case '&': //brick
        return MVBOffMario.switches[7];
      case '*': //switch-gated brick
        return MVBOffMario.switches[8];
      case ')': //won't inhibit jumps
        return !MVBOffMario.switches[0];
      case '\\': //half ramp up
      case 'm': //mushroom block
      case 'u': //unrevealed question mark
      case 'v': //unrevealed question mark
      case 'a': //revealed question mark with coin
      case 'q': //question mark block
      case 'Y': //switch
      case 'o': //portal (standing up down)
      case 'f':
      case 'i': //portal (3x1)
      case 'h': //portal (2x1)
      case 'p': //portal (3x1 up)
      case 'b': //basic brick block
      case 'e': //brick block
      case 'd': //used brick block
      case '|':// portals
        return true;
    }
    return false;
  }
  /**
   * Determines if a wall is at the specified cell
   */
  public boolean isWall(int x, int y){
    // Anything left of column 0 is a solid wall. Cells past the right, top or bottom edge are
    // open.
    if(x<0){
      return true;
    }
    if(x<0 || x>=map[curZ].length || y<0 || y>=map[curZ][0].length)
      return false;
    //check the ground
    switch(map[curZ][x][y]&127){
      case '!': //on/off switched brick
        return !MVBOffMario.switches[1];
      case '#': //switch-gated brick
        return !MVBOffMario.switches[3];
      case '@': //switch-gated brick
        return !MVBOffMario.switches[2];
      case '(': //switch-gated brick
        return MVBOffMario.switches[9];
      case '^': //switch-gated brick
        return !MVBOffMario.switches[6];
      case '%': //switch-gated brick
        return !MVBOffMario.switches[5];
      case '&': //switch-gated brick
        return MVBOffMario.switches[7];
      case '*': //switch-gated brick
        return MVBOffMario.switches[8];
      case ')': //won't stop Mario cold
        return !MVBOffMario.switches[0];
      case 'Y':
      case 'a': //hit block (contains a coin)
      case 'b': //basic brick block
      case 'e': //brick block
      case 'd': //used brick block
      case 'f':
      case 'h': //portal (2x1)
      case 'i': //portal (3x1)
      case 'p': //portal (3x1 up)
      case 'o': //portal (standing down)
      case 'm': //mushroom block
      case 'u': //unrevealed question mark
      case 'v': //unrevealed question mark
      case 'q': //question mark block
      case '\\': //half block up (\)
      case '|':// portals
        return true;
    }
    return false;
  }
}
