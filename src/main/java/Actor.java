/*
 * Loads an animated map unit from a packed data stream and keeps its tile and pixel position,
 * direction, stats and current animation frame. Images are shared through a cache array that
 * releaseImage clears. Direction lives in stats[0]: its low bit picks animation 0 or 1, and values
 * 2 and up draw mirrored. setAnimation, setDirection and move all pass through nextFrame, which
 * fills frameBuffer and maxValues for draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
	private int kind = 0;  	// 类型: 1 = 怪物, 2 = 带分支
	public int imageIndex = -1;
	public Image image = null;	// 外观图片
	public byte animations[][] = null;// 各动画的帧数据

	public int animIndex = 0;// 当前动画序号
	public byte currentFrames[] = null;
	public int frameIndex = 0;//帧序号
	/**
	 * Four parts of 7 bytes: bytes 0-3 are left, top, right and bottom extents of a clip box
	 * around the anchor, bytes 4-5 the image offset, and byte 6 the x offset used in place of byte
	 * 4 when mirrored.
	 */
	private byte frameBuffer[] = new byte[28];// 当前绘图帧
	private int drawFlags = 0;
	public byte maxValues[] = new byte[4];//各坐标字节的最大值

	public Engine host = null;
	public int slot;

	public int tilePos[] = null;//[格][格] tile格局坐标
	public int pixelPos[] = null;//[坐标][坐标] 像素坐标
	public int stats[] = null;//属性Stats

	public int branchCount;
	public int branches[][] = null;// 分支坐标

	public int targetCorner = 0;
	public String dialogText = null;

	public byte shopItems[] = null;

	public int enemyIds[] = null;
	public int battleCamera[] = null;

	public Actor(Engine host, int kind, int slot, int tileX, int tileY,
		int state, int flags, String name, Image[] images)
	{
		this.host = host;
		this.slot = slot;
		this.kind = kind;

		// Record layout: 2 skipped bytes, image index, animation count, then for each animation a
		// frame count followed by 28 bytes per frame.
		InputStream stream = this.host.openDataStream(0x00030100, slot);
		this.host.readLittleEndian(stream, 2);
		this.imageIndex = this.host.readLittleEndian(stream, 1);
		// The image is loaded only for the first unit needing that index; later units reuse the
		// cached one.
		if (images[this.imageIndex] == null)
		{
			images[this.imageIndex] = this.host.loadImage(0x00010000,
				this.imageIndex);
		}
		image = images[this.imageIndex];

		int animCount = this.host.readLittleEndian(stream, 1);
		animations = new byte[animCount][];

		for (int animNo = 0; animNo < animCount; ++animNo)
		{
			int frameCount = this.host.readLittleEndian(stream, 1);
			animations[animNo] = new byte[frameCount * 4 * 7];
			byte[] animBytes = animations[animNo];
			for (int frame = 0; frame < frameCount; ++frame)
			{
				for (int byteIdx = 0; byteIdx < 28; ++byteIdx)
				{
					animBytes[(frame * 4 * 7) + byteIdx] = (byte)this.host
						.readLittleEndian(stream, 1);
				}
			}
		}
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
		}

		stats = new int[18];

		stats[14] = -1;
		stats[15] = -1;
		stats[16] = -1;
		stats[17] = -1;

		this.name = name;

		spells = new byte[20];

		tilePos = (new int[]
		{
			tileX, tileY
		});
		pixelPos = this.host.screenToIso(tilePos);
		stats[0] = state;
		stats[1] = flags;
		stats[11] = -1;

		// Directions 0 and 2 use animation 0, while 1 and 3 use animation 1.
		setAnimation(state & 1);

		condition = 4096;

		if (kind == 2)
		{
			branchCount = 3;
			branches = new int[branchCount + 1][2];
		}

		System.gc();
	}

	public int nextFrame()
	{
		boolean mirrored = stats[0] >= 2;
		frameIndex++;

		// Wraps after the last 28-byte record, so 3 frames cycle 0, 1, 2, 0; callers set
		// frameIndex to -1 to land on frame 0.
		if (frameIndex >= currentFrames.length / (4 * 7))
		{
			frameIndex = 0;
		}

		System.arraycopy(currentFrames, frameIndex * (4 * 7), frameBuffer, 0,
			28);

		if (mirrored)
		{
			// Mirroring swaps the left and right extents and takes the x offset from byte 6, while
			// the flip flag reverses the picture.
			for (int i = 0; i < 4; ++i)
			{
				// 交换0和2
				byte tmp = frameBuffer[i * 7 + 0];
				frameBuffer[i * 7 + 0] = frameBuffer[i * 7 + 2];
				frameBuffer[i * 7 + 2] = tmp;

				frameBuffer[i * 7 + 4] = frameBuffer[i * 7 + 6];
			}
			drawFlags = DirectGraphics.FLIP_HORIZONTAL;
		}
		else
		{
			drawFlags = 0;
		}

		System.arraycopy(frameBuffer, 0, maxValues, 0, 4);

		// Each extent keeps its largest value over the parts, e.g. left extents 3, 9, 5, 1 give
		// maxValues[0] = 9.
		for (int comp = 0; comp < 4; ++comp)
		{
			for (int k = 1; k < 4; ++k)
			{
				if (maxValues[comp] < frameBuffer[(k * 7) + comp])
				{
					maxValues[comp] = frameBuffer[(k * 7) + comp];
				}
			}
		}

		return frameIndex;
	}

	public void draw(Graphics graphics, int screenX, int screenY)
	{
		int[] pos = new int[2];
		pos[0] = pixelPos[0];
		pos[1] = pixelPos[1];

		short dx = 2;
		short dy = 16;

		// Screen position is pixelPos minus the scroll plus (2, 16), e.g. pixelPos 100 with
		// screenX 40 gives x = 62.
		pos[0] -= screenX - (dx);
		pos[1] -= screenY - (dy);

		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		for (int part = 0; part < 4; ++part)
		{

			// Each part clips to its box and draws the whole image shifted by its offset, so only
			// that region of the sheet shows.
			graphics.setClip(pos[0] - frameBuffer[part * 7 + 0],
				pos[1] - frameBuffer[part * 7 + 1], frameBuffer[part * 7 + 0]
					+ frameBuffer[part * 7 + 2], frameBuffer[part * 7 + 1]
					+ frameBuffer[part * 7 + 3]);

			dg.drawImage(image, pos[0] - frameBuffer[part * 7 + 4], pos[1]
				- frameBuffer[part * 7 + 5], 0,
				drawFlags);

		}

		dg = null;
		pos = null;

		graphics.setClip(0, 0, host.screenWidth, host.screenHeight);
	}

	public void drawGhost(Graphics graphics, int screenX, int screenY)
	{
		int pos[] = new int[2];
		pos[0] = pixelPos[0];
		pos[1] = pixelPos[1];

		int oldAnim = animIndex;
		int oldFrame = frameIndex;
		int oldDirection = stats[0];

		animIndex = 1;
		currentFrames = animations[animIndex];

		stats[0] = 1;
		frameIndex = -1;
		nextFrame();

		pixelPos[0] = screenX;
		pixelPos[1] = screenY;

		// Passing (2, 16) as the scroll cancels draw's built-in offset, so the anchor lands
		// exactly on (screenX, screenY).
		draw(graphics, 2, 16);

		System.arraycopy(pos, 0, pixelPos, 0, 2);

		animIndex = oldAnim;
		currentFrames = animations[animIndex];

		// Restoring the direction first, then stepping back one frame and calling nextFrame,
		// rebuilds frameBuffer for the saved frame with its original mirroring.
		frameIndex = oldFrame - 1;

		stats[0] = oldDirection;

		nextFrame();

		pos = null;
	}

	public int setDirection(int newDirection, boolean force)
	{
		int oldDirection = stats[0];

		if (newDirection >= 0)
		{
			// The animation restarts only when the low bit changes or force is set; a negative
			// direction changes nothing, yet the old direction is still returned.
			if (((newDirection & 1) != (stats[0] & 1)) || force)
			{
				stats[0] = newDirection;
				setAnimation(newDirection & 1);
			}
			stats[0] = newDirection;
		}
		return oldDirection;
	}

	public void setAnimation(int index)
	{
		if (index >= 0) //小于0用于强制重设动画
		{
			animIndex = index;
		}
		currentFrames = animations[animIndex];
		frameIndex = -1;
		nextFrame();
	}

	public void move(int newDirection)
	{
		setDirection(newDirection, false);
		// Each step is 4 pixels across and 2 vertically: 0 and 1 go left, 2 and 3 go right, even
		// values go up. Other values don't move the unit but still advance the frame.
		switch (stats[0]) { //逐步完成4个斜向
		case 0:
			pixelPos[0] -= 4;
			pixelPos[1] -= 2;
			break;
		case 1:
			pixelPos[0] -= 4;
			pixelPos[1] += 2;
			break;
		case 2:
			pixelPos[0] += 4;
			pixelPos[1] -= 2;
			break;
		case 3:
			pixelPos[0] += 4;
			pixelPos[1] += 2;
			break;
		}
		tilePos = host.isoToScreen(pixelPos);
		nextFrame();
	}

	public static void releaseImage(Image[] images, int index,
		Actor[][] units, int[] unitCounts)
	{
		// The cached image is let go once no listed unit uses it; the constructor loads it again
		// for the next unit that needs it.
		for (int side = 0; side < units.length; ++side)
		{
			for (int i = 0; i < unitCounts[side]; ++i)
			{
				if (units[side][i].imageIndex == index)
				{
					return;
				}
			}
		}
		images[index] = null;
	}

	public static Actor create(int slot, Engine host, Image[] images)
	{
		// Kind 1 starts at tile (0, 0) facing direction 2, so it uses animation 0 drawn mirrored.
		Actor monster = new Actor(host, 1, slot, 0, 0, 2, 0, "怪物", images);

		int level = host.readSavedVersion();
		int flags = GameCanvas.frameCount;

		// Stats grow with the square of the saved level: level 3 gives 17, 13 and 12.
		monster.stats[6] = 8 + level * level;
		monster.stats[8] = 4 + level * level;
		monster.stats[9] = 3 + level * level;

		// When the frame count is even, the value is level/4 plus bit 1 of the count, so level 5
		// at frame 6 gives 1 + 1 = 2.
		if ((flags & 1) == 0)
		{
			monster.stats[11] = (level / 4) + (flags >> 1) % 2;
		}
		else
		{
			monster.stats[11] = -1;
		}

		return monster;
	}

	public int savedDirection = 0;

	public int condition = 0;

	public byte spells[] = null;

	public int spellCount = 0;

	public String name = "";
}
