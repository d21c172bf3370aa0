/*
 * Reads a table of frames, each a run of shorts, from a data stream and gives index-based access
 * to each frame's first three entries and its trailing arguments. read must run before any getter,
 * and getters must not follow clear, because every getter indexes frames directly.
 */
import java.io.DataInputStream;

/**
 * Enemy route. Each frame is a short array: x, y, command, then the command's arguments.
 */
public class FrameData
{

    public FrameData() {}

    public void read(DataInputStream dataInputStream) throws Exception
    {
        this.version = dataInputStream.readShort();
        this.frameTotal = dataInputStream.readShort();
        this.frames = new short[this.frameTotal][];
        for(int i = 0; i < this.frameTotal; i++)
        {
            // Each frame carries its own length prefix, so frames can differ in size.
            short length = dataInputStream.readShort();
            this.frames[i] = new short[length];
            for(int j = 0; j < length; j++)
                this.frames[i][j] = dataInputStream.readShort();
        }

    }

    public int getX(int i)
    {
        return(this.frames[i][0]);
    }

    public int getY(int i)
    {
        return(this.frames[i][1]);
    }

    public int getCommand(int i)
    {
        return(this.frames[i][2]);
    }

    public int getArgCount(int i)
    {
        // Example: a frame of 5 shorts has 2 arguments, read with getArg(i, 0) and getArg(i, 1).
        return(this.frames[i].length - 3);
    }

    public int getArg(int i, int j)
    {
        // Out-of-range argument indexes return -1 instead of throwing.
        if(j >= this.frames[i].length - 3) return(-1);
        else return(this.frames[i][j + 3]);
    }

    public boolean isLastFrame(int i)
    {
        return i == frameTotal-1;
    }

    public void clear()
    {
        this.frames = null;
    }

    int version;
    int frameTotal;
    short[][] frames;
}
