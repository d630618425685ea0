package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public Actor scene;
    public Main game;
    public boolean running;
    public boolean dirty;
    public static int exitCode;
    public static int animTick;
    public static int[][] tileGrid;
    public static int animIndex;
    public static int animState;
    public static int offsetX;
    public static int offsetY;
    public static int bannerX;
    public static int bannerWidth;
    public static int animFrame;
    public int cursorCol;
    public static short[][][] animFrames;
    public static short[] layerIds;
    public static boolean isBattleActive;
    public static boolean isVictory;
    public static boolean isDefeat;
    public static boolean isDataReady;
    public static int actorCount;
    public static Image[] animImages;
    public static AnimData[] animData;
    public static final Object[] cacheObjects;
    public static Actor[] actorStates;
    public static Actor[] effects;
    public static int effectCount;
    public static int actorTotal;
    public static int screenHeight;
    public static int freeSpriteIndex;
    public static int pendingSpawns;
    public static byte[] indexBuffer;
    public static int soundCount;
    public static Player[] audioPlayers;
    public static boolean isAudioPlaying;
    public static int currentSound;
    public static int currentLoops;
    public static long lastSoundTime;
    public static int fps;
    public static int frameDuration;
    public static int keysReleasedNow;
    public static int deltaTime;
    public static int lastTapKeys;
    public static int elapsedSeconds;
    public static int keyState;
    public static int[] colorPalette;
    public static short[] colorTable2;

    private static void loadAnimImages(short[] imageIds) {
    	if(animImages == null) { animImages = new Image[ResourceNames.names.length]; }
    	// Sort ascending
    	for(int a = 0; a < imageIds.length - 1; a++) {
    		for(int b = 0; b < imageIds.length - 1 - a; b++) {
    			if(imageIds[b] > imageIds[b + 1]) {
    				// Swap elements
    				int temp = imageIds[b];
    				imageIds[b] = imageIds[b + 1];
    				imageIds[b + 1] = (short)temp;
    			}
    		}
    	}
    	
    	// Note: find the number of images we need to skip
    	int diff[] = new int[imageIds.length];
    	diff[0] = imageIds[0];
    	for(int a = 0; a < diff.length - 1; a++) {
    		diff[a + 1] = imageIds[a + 1] - imageIds[a] - 1;
    	}
    	
    	try {
    		DataInputStream in = openResource("/ai.bin");
    		// The file holds a count, then count*6 index bytes, then the images in id order. They
    		// are read sequentially here, which is why the ids were sorted first.
    		soundCount = in.readUnsignedShort();
    		indexBuffer = new byte[soundCount * 6];
    		// Load buffer containing frame positions
    		in.readFully(indexBuffer, 0, soundCount * 6);
    		
    		for(int e = 0; e < diff.length; e++) {
    			if(diff[e] == 0) {
    				if(animImages[imageIds[e]] == null) {
    					// Load image
    					byte[] dest = new byte[in.readUnsignedShort()];
    					in.read(dest);
    					animImages[imageIds[e]] = Image.createImage(dest, 0, dest.length);
    				}
    			} else if(diff[e] > 0) {
    				for(int i = 0; i < diff[e]; i++) {
    					// Each stored image is length-prefixed, so skipping means reading its
    					// length and then skipping that many bytes.
    					in.skip(in.readUnsignedShort());
    				}
    				// Load image
    				byte[] dest = new byte[in.readUnsignedShort()];
    				in.read(dest);
    				animImages[imageIds[e]] = Image.createImage(dest, 0, dest.length);
    			}
    		}
    	} catch(Exception e) {
    		logMessage("   error animation image");
    	}
	}
    
    private static void loadAnimFrameImages(int index, boolean save) {
    	if(animImages == null) { animImages = new Image[ResourceNames.names.length]; }
    	AnimData ad = animData[index];
    	
    	if((ad.flags & 1) != 0) return; // animations flagged with bit 1 load nothing
    	
    	for(int a = 0; a < ad.imageIds.length; a++) {
    		// Check if the image is already loaded
    		if(animImages[ad.imageIds[a]] == null) {
    			if(save) {
    				DataInputStream in = null;
        			try {
        				// Open buffer that contains a bunch of images used by the animations
        				in = openFrameStream("/ai.bin", ad.imageIds[a]);
        				// Load image
        				byte[] dest = new byte[in.readUnsignedShort()];
        				in.read(dest);
        				animImages[ad.imageIds[a]] = Image.createImage(dest, 0, dest.length);
        			} catch(Exception e) {
        			} finally {
        				if(in != null) {
        					try {
        						in.close();
        						// The index is dropped after each read, so frameDataSize only
        						// works right after a fresh openFrameStream.
        						indexBuffer = null;
        						System.gc();
        					} catch(IOException e) {
        					}
        				}
        			}
    			} else {
    				// Without save, each image comes from its own resource file rather than the
    				// packed /ai.bin.
    				try {
    					animImages[ad.imageIds[a]] = Image.createImage("/" + ResourceNames.names[ad.imageIds[a]]);
        			} catch(Exception e) {
        				logMessage("   error animation image");
        			}
    			}
    		}
    	}
    	
    	// Point every actor using this animation at the loaded images
    	for(int a = 0; a < actorTotal; a++) {
    		if(actorStates[a] == null || actorStates[a].animation == null) { continue; }
    		if(actorStates[a].animIndex != index) { continue; }
    		
    		actorStates[a].frames = new Image[ad.imageIds.length];
    		for(int b = 0; b < ad.imageIds.length; b++) {
    			actorStates[a].frames[b] = animImages[ad.imageIds[b]];
    		}
    	}
    }
    
    /** Loads an image on first use and keeps it cached */
    public static Image getCachedImage(int index) {
    	if(cacheObjects[index] == null) {
    		try {
    			cacheObjects[index] = Image.createImage(ImagePaths.paths[index]);
			} catch(IOException e) {
				logMessage("!!! " + ImagePaths.paths[index]);
			}
    	}
    	return (Image)cacheObjects[index];
    }
    
    private static void uncacheImage(Image img) {
    	if(img != null) {
	    	for(int a = 0; a < cacheObjects.length; a++) {
	    		// Only the first matching slot is cleared.
	    		if(img.equals(cacheObjects[a])) {
	    			cacheObjects[a] = null;
	    			break;
	    		}
	    	}
    	}
    }
    
    /** Release cached image */
    public static void clearCachedImage(int index) {
    	cacheObjects[index] = null;
    }
    
    /** Resets every sprite slot */
    private static void releaseAllSprites() {
		effectCount = 0;
		actorTotal = 0;
		
		for(int i = 0; i < screenHeight; i++) {
			actorStates[i].reset();
			actorStates[i].frames = null;
			actorStates[i].slot = -1;
		}
    }
    
    private static void initSprites() {
		effectCount = 0;
		actorTotal = 0;
		
		actorStates = new Actor[screenHeight];
		effects = new Actor[screenHeight];
		for(int i = 0; i < screenHeight; i++) {
			actorStates[i] = new Actor();
			// By default all sprites are available
			actorStates[i].slot = -1;
		}
		// Pooled sprites are taken from the end
		freeSpriteIndex = screenHeight;
		pendingSpawns = 0;
	}
	
    public static Actor createSprite(int index, int y, boolean delaySpawn) {
		getAnimation(index);
		loadAnimFrameImages(index, true);

		Actor actor;
		if(delaySpawn) {
			freeSpriteIndex--;
			actor = actorStates[freeSpriteIndex].init(freeSpriteIndex, index, y);
			actorStates[freeSpriteIndex].start();
			pendingSpawns++;
		} else {
			// A sprite that is not delayed lives outside the pool and takes the current
			// freeSpriteIndex as its id.
			actor = new Actor();
			actor.init(freeSpriteIndex, index, y);
			actor.start();
		}
		return actor;
	}
	
	// Swap 2 elements within a list
    private static void swapSprites(Actor[] s, int a, int b) {
		Actor tmp = s[b];
		s[b] = s[a];
		s[a] = tmp;
	}
	
	public static Actor getSprite(int find) {
		return actorStates[find];
	}
	
	/** Removes a sprite and rebuilds the visible list */
	private static void removeSprite(int find) {
		// Sprites below actorCount keep their slot and are only reset and flagged with 28.
		if(find < actorCount) {
			int id = find;
			actorStates[find].reset();
			actorStates[find].slot = id;
			actorStates[find].setFlag(28, true);
		} else {
			for(int a = find; a < actorTotal; a++) {
				if(find < actorTotal) {
					// Shift list
					if(actorStates[a].slot > -1) {
						actorStates[a + 1].slot--;
						actorStates[a].slot = -1;
						actorStates[a].reset();
						
						// Swap order
						swapSprites(actorStates, a + 1, a);
					}
				}
			}
			actorTotal--;
		}
		// The visible list is rebuilt after every removal.
		collectVisible();
	}
	
	private static void addIfVisible(int a) {
		Actor spritePtr = actorStates[a];
		// A sprite is listed only if it holds a slot, lacks flag 80, and has an animation without
		// bit 1.
		if(spritePtr.slot > -1) {
			if(!spritePtr.hasFlag(80)) {
				if(spritePtr.animation != null) {
					if((spritePtr.animation.flags & 1) == 0) {
						effects[effectCount] = spritePtr;
						effectCount++;
					}
				}
			}
		}
	}
	
	public static void collectVisible() {
		effectCount = 0;
		for(int a = 0; a < actorTotal; a++) {
			addIfVisible(a);
		}
	}
	
	private static void logMessage(String msg) {
    	System.out.println(msg);
    }
    
    private static DataInputStream openResource(String res) {
    	return new DataInputStream(res.getClass().getResourceAsStream(res));
    }
    private static DataInputStream openFrameStream(String res, int frame) throws Exception {
    	DataInputStream in = new DataInputStream(res.getClass().getResourceAsStream(res));
		soundCount = in.readUnsignedShort();
		indexBuffer = new byte[soundCount * 6];
		// Load buffer containing frame positions
		in.readFully(indexBuffer, 0, soundCount * 6);
		// Locate frame we want, there are duplicates!
		int skipBytes = 0;
		// Each index entry is 6 bytes: a 4-byte big-endian end offset, then a 2-byte field. If
		// that field is 0xFFFF the frame has its own data. Otherwise it names the entry whose data
		// it shares.
		short index = (short) readUnsigned(indexBuffer, frame * 6 + 4, 2);
		if(index == -1) {
			// Find first valid offset before it
			skipBytes = frame > 0 ? readUnsigned(indexBuffer, (frame - 1) * 6 , 4) : 0;
			frame--;
			while(skipBytes == -1) {
				skipBytes = readUnsigned(indexBuffer, frame-- * 6, 4);
			}
		} else {
			// Find first valid offset before it
			skipBytes = index > 0 ? readUnsigned(indexBuffer, (index - 1) * 6, 4) : 0;
			index--;
			while(skipBytes == -1) {
				skipBytes = readUnsigned(indexBuffer, index-- * 6, 4);
			}
		}
		// The header and table were already read, so the skip is relative to the end of the table.
		// This call also replaces soundCount and indexBuffer, which frameDataSize relies on.
		in.skip(skipBytes);
		return in;
    }
    private static int frameDataSize(int index) {
		int backOffset = 0, offset = 0;
		if(index > 0) {
			backOffset = readUnsigned(indexBuffer, (index - 1) * 6, 4);
		}
		offset = readUnsigned(indexBuffer, index * 6, 4);
		// Size is the end offset minus the previous end offset. For example, 1500 - 1200 = 300
		// bytes.
		return offset - backOffset;
    }
    
    public static final int readUnsigned(byte data[], int offset, int size) {
		int number = 0;
		for (int i = 0; i < size; ++i) {
			// The value is read big-endian. Four bytes with the top bit set give a negative int.
			number = (number << 8) | (data[offset + i] & 0xff);
		}
		return number;
	}
	
    public static short readShort2(byte data[], int offset) {
    	return (short)((data[offset] << 8) + (data[offset+1] & 0xff));
    }
    
	public static byte readByte(byte __data[], int __offset) {
		return __data[__offset];
	}
	
	private static byte[] copyBytes(byte __src[], int __offset, byte __dest[]) {
        System.arraycopy(__src, __offset, __dest, 0, __dest.length);
        return __dest;
    }
    
    // Loads one sound into its player
    private static void loadSound(int id) {
    	if(audioPlayers[id] == null) {
    		DataInputStream in = null;
			try {
				in = openFrameStream("/sd.bin", id);
				byte[] data = new byte[frameDataSize(id)];
				in.readFully(data);
				InputStream inst = new ByteArrayInputStream(data);
				audioPlayers[id] = Manager.createPlayer(inst, "audio/midi");
				audioPlayers[id].realize();
				VolumeControl vol = (VolumeControl)((Controllable)audioPlayers[id]).getControl("VolumeControl");
				// MIDP volume levels run from 0 to 100.
				vol.setLevel(80);
				inst.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(in != null) {
					try {
						in.close();
						indexBuffer = null;
						System.gc();
					} catch(IOException e) {
					}
				}
			}
			// This is stamped even when loading failed.
			lastSoundTime = System.currentTimeMillis();
    	}
    }
    
    // Play a sound with the given loop count
    public static void playSound(int id, int repeat) {
    	if(id < 0) return;
    	
    	// These are recorded before the early returns, so they hold the requested sound even when
    	// nothing plays.
    	currentLoops = repeat;
    	currentSound = id;
    	if(!isAudioPlaying) return;
    	if(isDefeat) return;
    	
		if(audioPlayers == null) {
			try {
				// The file is opened once only to learn the sound count and size the player array.
				DataInputStream in = openFrameStream("/sd.bin", 0);
				in.close();
				audioPlayers = new Player[soundCount];
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		loadSound(id);
		// At this point currentSound still names the previously played sound, which is the one
		// being stopped.
		if(audioPlayers[id] == null || audioPlayers[id].getState() == Player.STARTED) {
			stopCurrentSound();
		}

		try {
			// Two sound operations less than 100 ms apart get a 100 ms pause between them.
			if(System.currentTimeMillis() - lastSoundTime < 100) {
				Thread.sleep(100);
			}
			currentLoops = repeat;
			currentSound = id;
    		audioPlayers[id].setLoopCount(repeat);
    		audioPlayers[id].start();
    	} catch(Exception e) {
    		logMessage("pSd");
    	}
    }
    
    // Stop audio i
    private static void stopSound(int id, boolean remove) {
    	if(id < 0 || audioPlayers == null || audioPlayers[id] == null) return;
    	
    	try {
    		audioPlayers[id].stop();
    		// The player is rewound so the next start plays from the beginning.
    		audioPlayers[id].setMediaTime(0);
    		if(remove) {
    			audioPlayers[id].close();
    			currentSound = -1;
    			currentLoops = -1;
    			System.gc();
    		}
	    	lastSoundTime = System.currentTimeMillis();
    	} catch(Exception e) {
    		logMessage("sSd");
    	}
    }
    
    // Stop sound currently playing/leave cache
    private static void stopCurrentSound() {
    	stopSound(currentSound, false);
    }
    
    /** Reset all keys pressed (prepare to get new input). */
    public static void endInputFrame() {
    	keysReleasedNow |= frameDuration;
    	lastTapKeys = 0;
    	frameDuration = deltaTime = 0;
    	elapsedSeconds = fps = keyState = 0;
    	// colorPalette must hold at least 32 entries.
    	for(int a = 0; a < 32; a++) {
    		colorPalette[a] = 0;
    	}
    }
    
    /**
     * Get the current key state.
     * 
     * @return Key bitmask.
     */
    private static int readKeyState() {
    	return keyState;
    }
    
    // Adjust key states
    private static void updateKeyState() {
    	int now = readKeyState();
    	// frameDuration holds keys newly pressed since the last update. keysReleasedNow holds keys
    	// just let go. fps holds keys currently held.
    	frameDuration = now & ~fps;
    	keysReleasedNow = ~now & fps;
    	fps = now;

    	// Frames since the last press
    	elapsedSeconds++;
    	if(frameDuration != 0) {
    		// Check for a quick repeated press
    		if(lastTapKeys != 0 && elapsedSeconds < 4 && lastTapKeys == frameDuration) {
    			deltaTime = frameDuration;
    			lastTapKeys = 0;
    		} else {
    			elapsedSeconds = 0;
    			deltaTime = 0;
    			lastTapKeys = frameDuration;
    		}
    	} else {
    		if(deltaTime != 0) {
    			deltaTime = 0;
    		}
    	}
    }

    //Get key being held
    public static boolean isKeyDown(int key) {
        return (fps & key) != 0;
    }

    //Get key being pressed
    public static boolean isKeyPressed(int key) {
        return (frameDuration & key) != 0;
    }

    //Get key being released
    public static boolean isKeyReleased(int key) {
        return (keysReleasedNow & key) != 0;
    }

    /**
     * Set key held state.
     * 
     * @param key
     *            Key code.
     */
    public final void keyPressed(int key) {
        int ik = mapKeyCode(key);
        pressKey(ik);
    }

    /**
     * Set key released state.
     * 
     * @param key
     *            Key code.
     */
    public final void keyReleased(int key) {
        int ik = mapKeyCode(key);
        releaseKey(ik);
    }
    
    // Event handler for press a key
    private static void pressKey(int keyValue) {
        keyState |= keyValue;
    }

    // Event handler for release a key
    private static void releaseKey(int keyValue) {
    	keyState &= ~keyValue;
    	// Releasing any key also clears every held bit and all per-frame edge states, not just
    	// this key's.
    	endInputFrame();
    }

    /**
     * Translates a key code into the game's key bitmask.
     * 
     * @param key
     *            Is the key.
     * @return The key translated.
     */
    private int mapKeyCode(int key) {
    	// Number keys, '*' and '#'
		switch(key) {
			case 48:
				return 65536;
			case 49:
				return 4096;
			case 50:
				return 256;
			case 51:
				return 8192;
			case 52:
				return 512;
			case 53:
				return 128;
			case 54:
				return 1024;
			case 55:
				return 16384;
			case 56:
				return 2048;
			case 57:
				return 32768;
			case 42:
				return 524288;
			case 35:
				return 1048576;
		}
		
		try {
			// getGameAction may throw for codes the device does not know. Such keys fall through
			// to the raw soft-key checks.
			switch(getGameAction(key)) {
				case UP:
					return 4;
				case DOWN:
					return 8;
				case LEFT:
					return 1;
				case RIGHT:
					return 2;
			}
		} catch(Exception e) {
		}
		
		// Soft keys by raw key code
		switch(Math.abs(key)) {
			case 5:
			case 20:
				return 16;
			case 6:
			case 22:
				return 32;
			case 7:
			case 21:
				return 64;
			// Unmapped keys give 0, so pressing them changes nothing.
			default:
				return 0;
		}
    }
    
    // Draw one image frame
    public static void drawImageRegion(Graphics g, Image img, int region_x, int region_y, int region_width, int region_height, int transform, int x_dest, int y_dest, int anchor) {
    	// The anchor is resolved against the transformed size here. That is why drawRegion always
    	// receives TOP|LEFT.
    	int offset = anchorOffset(anchor, transform, region_width, region_height);
		g.drawRegion(img, region_x, region_y, region_width, region_height,
			transform, x_dest - ((short) (offset >> 16) & 0xffff), y_dest - (short) (offset & 0xffff),
			Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawFrame(Graphics g, int frame, Image img, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
		if(frame == -1) return;
		// Frames are laid out row by row across the sheet. For example, a 60-pixel-wide sheet of
		// 20-pixel frames has 3 columns, so frame 4 is at (20,20).
		int posx = (img.getWidth() / frameWidth);
		drawImageRegion(g, img,
			(frame % posx) * frameWidth, (frame / posx) * frameHeight,
			frameWidth, frameHeight, transform, x, y, anchor);
	}
    
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		// The screen area is fixed at 240x320.
		g.fillRect(0, 0, 240, 320);
	}
	
	// Packs the anchor offset as x << 16 | y
	private static int anchorOffset(int a, int t, int w, int h) {
		int x = 0;
		int y = 0;
		int n = 0;
	
		// Transforms with bit 4 set swap width and height
		if((t & 4) != 0) {
			n = w;
			w = h;
			h = n;
		}
	
		if((a & Graphics.BASELINE) != 0) {
			throw new IllegalArgumentException();
		}
	
		if((a & Graphics.HCENTER) != 0) {
			x = w >> 1;
		} else if((a & Graphics.RIGHT) != 0) {
			x = w;
		}
		if((a & Graphics.VCENTER) != 0) {
			y = h >> 1;
		} else if((a & Graphics.BOTTOM) != 0) {
			y = h;
		}
		// x goes in the high 16 bits and y in the low. For example, HCENTER|VCENTER on a 20x20
		// frame gives (10 << 16) | 10.
		return (x << 16) | y;
	}
	
	// Splits text into lines that fit the given width
	public static String[] wrapText(String textdata, Font f, int width, char dataSep) {
		Vector slices = new Vector();
		try {
			// The appended separator flushes the last piece through the same path as any other
			// separator.
			textdata += dataSep;
			
			int breakAt = 0;
			int size = 0;
			for(int index = 0; index < textdata.length(); index++) {
				char cursor = textdata.charAt(index);
				boolean colours = (cursor == dataSep);
				// Remember the last position where the line may be broken
				if((cursor == ' ' || cursor == ',') && isLatin1(cursor) || colours || !isLatin1(cursor)) {
					breakAt = index;
				}

				// Find out if this slice will still fit
				boolean tooWide = f.stringWidth(textdata.substring(size, index + 1)) > width;
				if(tooWide || colours) {
					if(tooWide) {
						breakAt = index;
					}
					
					slices.addElement(textdata.substring(size, breakAt));
					if(colours) {
						// Make sure the separator is skipped
						size = breakAt + 1;
					} else {
						size = breakAt;
					}
				}
			}
		} catch(Exception e) {
			logMessage("subS");
		}
		String[] result = new String[slices.size()];
		slices.copyInto(result);
		return result;
	}
	
	private static boolean isLatin1(char a) {
		final int max = 255;
		return (short)a < max;
	}
	
	// Load an array of strings
	private static String[] readLines(String path) {
		StringBuffer buffer = new StringBuffer();
		Vector vstring = new Vector();
		try {
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Skip the two-byte header
			in.skip(2);
			char b;
			while((b = in.readChar()) != -1) {
				if(b == '\n') {
					// The character just before each newline is dropped along with it.
					buffer.deleteCharAt(buffer.length()-1);
					vstring.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
					continue;
				}
				buffer.append(b);
			}
			in.close();
		} catch(EOFException eofe) {
			// End of file
		} catch(IOException ioe) {
			logMessage(path);
		}
		
		// A last line with no trailing newline is still kept.
		if(buffer.length() != 0) {
			vstring.addElement(buffer.toString());
		}
		
		String[] a = new String[vstring.size()];
		vstring.copyInto(a);
		return a;
	}
	
	// Draws the left corner icon
	public static void drawLeftIcon(Graphics g, int x, int y) {
		drawFrame(g, 0, getCachedImage(60), x, y - 20, 0, Graphics.TOP | Graphics.LEFT, 20, 20);
	}
	
	// Draws the right corner icon
	public static void drawRightIcon(Graphics g, int x, int y) {
		drawFrame(g, 1, getCachedImage(60), x - 20, y - 20, 0, Graphics.TOP | Graphics.LEFT, 20, 20);
	}
	
	private static void drawCenterIcon(Graphics g) {
		// 120,160 is the center of the 240x320 area. Image 60 is a sheet of 20x20 frames.
		drawFrame(g, 2, getCachedImage(60), 120, 160, 0, Graphics.VCENTER | Graphics.HCENTER, 20, 20);
	}
	
	// Sort sprites by drawing order
	public final void sortSprites(Actor[] s, int len) {
		if(len > 1) {
			int half = (len >> 1);
			int rest = len - (len >> 1);
			Actor[] a = new Actor[half];
			Actor[] b = new Actor[rest];
			int x = 0;
			int y = 0;
			
			// Split data across 2 children
			for(x = 0; x < (len >> 1); x++) {
				a[x] = s[x];
			}
			for(x = (len >> 1); x < len; x++) {
				b[x - (len >> 1)] = s[x];
			}

			// Further divide the list
			sortSprites(a, (len >> 1));
			sortSprites(b, len - (len >> 1));
			
			if(isDataReady) {
				// Order overlapping sprites pairwise
				for(x = 0; x < len; x++) {
					for(y = x + 1; y < len; y++) {
						int posA = tileToScreen(s[x].worldX, (s[x].worldY * s[x].scale));
						short ax88 = (short) (posA & 0xffff);
						// The packed position is treated as y in the high 16 bits and x in the low
						// 16 bits.
						short ay88 = (short) (posA >> 16 & 0xffff);
						int ah = ay88 + s[x].bounds[2];
						int aw = ax88 + s[x].bounds[3];
						
						int posC = tileToScreen(s[y].worldX, (s[y].worldY * s[y].scale));
						short cx88 = (short) (posC & 0xffff);
						short cy88 = (short) (posC >> 16 & 0xffff);
						int ch = cy88 + s[y].bounds[2];
						int cw = cx88 + s[y].bounds[3];
						
						// The pair swaps when a's box reaches past c's top-left corner while a
						// lies wholly right of or below c.
						boolean bg = (aw > cx88 && ah > cy88 && (ax88 >= cw || ay88 >= ch));
						if(bg) {
							// Swap objects in list
							Actor t88 = s[y];
							s[y] = s[x];
							s[x] = t88;
						}
					}
				}
			} else {
				mergeSprites(s, a, b, (len >> 1), len - (len >> 1));
			}
		}
	}
	
	private void mergeSprites(Actor[] s, Actor[] a, Actor[] b, int na, int nb) {
		int x = 0;
		int y = 0;
		
		// Merge ascending by depth
		for(int id = 0; id < na + nb; id++) {
			if(x < na && y < nb && isBefore(a[x], b[y])) {
				// Less than
				s[id] = a[x];
				x++;
			} else if(x < na && y < nb && !isBefore(a[x], b[y])) {
				// Greater than
				s[id] = b[y];
				y++;
			} else if(x >= na) {	// Easy case
				s[id] = b[y];
				y++;
			} else if(y >= nb) {
				s[id] = a[x];
				x++;
			}
		}
	}
	
	// Orders sprites by depth
	private static boolean isBefore(Actor a, Actor b) {
		// On equal depth*scale, a comes first, so the merge keeps equal sprites in their original
		// order.
		if((a.depth * a.scale) <= (b.depth * b.scale)) {
			return true;
		}
		return false;
	}
	
	// Text with outline
	public static void drawOutlinedText(Graphics g, String t, int x, int y) {
		g.setColor(0x000000);
		
		g.drawString(t, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		
		// Face
		g.setColor(0xFFFFFF);
		g.drawString(t, x, y, Graphics.TOP | Graphics.HCENTER);
    }
	
	// Collects the image ids used by the given animations
	private static void buildFrameIndices(short[] anims) {
		// There are two passes: the first counts, so the array is sized exactly, and the second
		// fills it. Animations with bit 1 are skipped just as they are when loading, and duplicate
		// ids are kept.
		int total = 0;
		for(int a = 0; a < anims.length; a++) {
			AnimData ad = animData[anims[a]];
			if((ad.flags & 1) != 0) continue;
			total += ad.imageIds.length;
		}
		
		colorTable2 = new short[total];
		int pos = -1;
		for(int idx = 0; idx < anims.length; idx++) {
			AnimData ad = animData[anims[idx]];
			if((ad.flags & 1) != 0) continue;
			for(int a = 0; a < ad.imageIds.length; a++) {
				colorTable2[++pos] = (short)ad.imageIds[a];
			}
		}
	}
}
