import java.io.DataInputStream;

/**
 * Animation frame table. Each frame is a short array: sprite id, y offset, duration, then
 * rectangle data.
 */
public class FrameData
{

    public FrameData() {}

    public void read(DataInputStream dataInputStream) throws Exception
    {
        this.version = dataInputStream.readShort();
        this.frameTotal = dataInputStream.readShort();
        // The counts are signed shorts. A negative count makes the array allocation throw.
        this.frames = new short[this.frameTotal][];
        for(int i = 0; i < this.frameTotal; i++)
        {
            short length = dataInputStream.readShort();
            this.frames[i] = new short[length];
            for(int j = 0; j < length; j++)
                this.frames[i][j] = dataInputStream.readShort();
        }

    }

    public int getSpriteId(int i)
    {
        return(this.frames[i][0]);
    }

    public int getOffsetY(int i)
    {
        return(this.frames[i][1]);
    }

    public int getDuration(int i)
    {
        return(this.frames[i][2]);
    }

    public int getRectCount(int i)
    {
        return(this.frames[i].length - 3);
    }

    public int getRect(int i, int j)
    {
        // Out-of-range rectangle indexes return -1 instead of throwing.
        if(j >= this.frames[i].length - 3) return(-1);
        else return(this.frames[i][j + 3]);
    }

    public boolean isLastFrame(int i)
    {
        return i == frameTotal-1;
    }

    public void clear()
    {
        this.frames = (short[][])null;
    }

    int version;
    int frameTotal;
    short[][] frames;
}
