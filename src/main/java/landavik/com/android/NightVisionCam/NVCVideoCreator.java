package landavik.com.android.NightVisionCam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NVCVideoCreator {

private boolean mStopped = false; 	
	
RandomAccessFile raFile; 

int framecount=0;

long firstframetimemark = 0;
long lastframetimemark = 0;

private long[] sizePointers = new long[5];
    private int stackPointer = 0;

private List<Integer> dataChunkOffsetList = new ArrayList<Integer>();
private List<Integer> dataChunkLengthList = new ArrayList<Integer>();

long moviPointer=0;

long microsPerFramePointer=0;
long frameCountPointer=0;
long streamRatePointer=0;
long streamLengthPointer=0;

int mWidth;
int mHeight;
String mFilenamepath;


  public NVCVideoCreator(String filenamepath, int width, int height)
    {
    framecount=0;
    mWidth = width;
    mHeight = height;
    mFilenamepath = filenamepath;
    }
  
  public void start()
  {
	try {
		raFile = new RandomAccessFile(mFilenamepath, "rw");
	} catch (FileNotFoundException e) {
		e.printStackTrace();
		// Without a file nothing is written: frames are dropped and stop() has nothing to finish.
		mStopped = true;
		return;
	}
	  
  WriteAviHeader();
  WriteStreamHeader();
  }



private void WriteAviHeader() {
try{
	
        writeString("RIFF"); //File chunk
        chunkSizeHere();
        writeString("AVI "); //File type
        writeString("LIST"); //File type List (hdrl) list for aviheader
        chunkSizeHere();
        writeString("hdrl");
    // Write avi header
        writeString("avih");
        // Fixed size of the 14 ints that follow.
        writeInt(56);

	// These fields are written while no frames exist, so they hold zero until stop() patches them
	// at the recorded offsets.
	microsPerFramePointer = raFile.getFilePointer();
        writeInt(calcMicrosPerFrame()); //Microseconds per frame
        writeInt(0); //maximum data rate - bytes per second
        writeInt(0); //padding - 0
        writeInt(16); //flags 0x10 = hasindex

	frameCountPointer = raFile.getFilePointer();
        writeInt(framecount); //Number of video frames in file
        writeInt(0); //Number of initial frames - 0
        writeInt(1); //Number of streams in file
        writeInt(0); // Suggestions buffer size
        writeInt(mWidth); // Image width
        writeInt(mHeight); // Image height
        writeInt(0); // reserved - 0
        writeInt(0); // reserved - 0
        writeInt(0); // reserved - 0
        writeInt(0); // reserved - 0

	}
	catch (IOException e) {
	e.printStackTrace();
	}
}

// Patches the timing and frame count fields once recording has finished
private void WriteAftermatch() {
try{
	raFile.seek(microsPerFramePointer); writeInt(calcMicrosPerFrame()); //Microseconds per frame
	raFile.seek(frameCountPointer); writeInt(framecount); //Number of video frames in file
	raFile.seek(streamRatePointer); writeInt(calcFPS()); //Stream rate - frames per 1000 seconds
	raFile.seek(streamLengthPointer); writeInt(framecount); //Stream length in frames

	}
	catch (IOException e) {
	e.printStackTrace();
	}
}

private void WriteStreamHeader() {
try{

	
        writeString("LIST");
        chunkSizeHere();
        writeString("strl");
        // Write strh struc - stream header
        writeString("strh");
        // Fixed size: 12 ints and 4 shorts, 56 bytes.
        writeInt(56);
        writeString("vids"); // fcc type
        writeString("DIB "); // Handler type
        writeInt(0); //Flags = 0
        writeInt(0); //priority and language
        writeInt(0); //initial frames
        writeInt(1000); // scale
        streamRatePointer = raFile.getFilePointer();
        writeInt(calcFPS()); // rate - frame rate, the actual number will be rate/scale
        writeInt(0); // video sequence start time - 0
        streamLengthPointer = raFile.getFilePointer();
        writeInt(framecount); // Length in frames
        writeInt(0); // suggested buffer size
        writeInt(-1); // quality
        writeInt(0); // sample size
        writeShort(0); // frame rectangle
        writeShort(0); // frame rectangle
        writeShort(0); // frame rectangle
        writeShort(0); // frame rectangle

        //Write strf struc - stream format,bmp info header
        writeString("strf");
        chunkSizeHere();
        writeInt(40);
        writeInt(mWidth); //Width pixels
        writeInt(mHeight); //Height pixels
        writeShort(1); //numberof planes - 1 for rgb
        writeShort(24); //colour depth rgb - 24
        writeInt(0x47504A4D); //codec code "MJPG"
        // For example, 640 by 480 gives 921600.
        writeInt(mWidth * 3 * mHeight); // number of bytes in image
        writeInt(0); // XPelsPerMeter
        writeInt(0); // YPelsPerMeter
        writeInt(0); // colours used
        writeInt(0); // colours important
	chunkEndWriteSize();

        //Write strn struc - stream name
        writeString("strn");
        // Must equal the byte length of the name string below.
        writeInt(16);
        writeString("AVI            \0");	
	// Closes strl, since strn has a fixed size and opens nothing. The next call closes hdrl.
	chunkEndWriteSize();
        chunkEndWriteSize();

	writeString("JUNK");
	chunkSizeHere();
        
	//pad	

int padlength=4096;

// Closing JUNK here sizes it up to offset 4096, so the movi LIST always starts at 4096.
raFile.seek(padlength);

        chunkEndWriteSize();

        writeString("LIST");
        chunkSizeHere();
        moviPointer = raFile.getFilePointer();
        writeString("movi");

	}
	catch (IOException e) {
	e.printStackTrace();
	}
}

public synchronized void pushJpeg(byte[] jpegdata)
{
	// Frames pushed after stop(), or when the file could not be opened, are dropped.
	if(!mStopped)
	{
	// The first frame fixes the start time and the end time, and every later frame moves the end time.
	if(framecount==0)
	{
		Calendar nowTimeDate = new GregorianCalendar();
		firstframetimemark = nowTimeDate.getTimeInMillis();	
		lastframetimemark = firstframetimemark;
	}
	else
	{
		Calendar nowTimeDate = new GregorianCalendar();
		lastframetimemark = nowTimeDate.getTimeInMillis();	
	}

	//record position
	//write data
	try{	
	int chunkPointer = (int)raFile.getFilePointer();
	writeInt(dataSignature);
        chunkSizeHere();
        raFile.write(jpegdata);

	// Index offsets are relative to the "movi" tag, not to the file start.
	dataChunkOffsetList.add((int) (chunkPointer - moviPointer));
        // The length excludes the 8-byte id and size header and any pad byte, because it is taken
        // before the chunk is closed.
        dataChunkLengthList.add((int) (raFile.getFilePointer() - chunkPointer  - 8));

	framecount++;

	chunkEndWriteSize();

	}catch(IOException e){
	e.printStackTrace();
	}
	}
}


public synchronized void stop()
{
//stop : finish write structs

	mStopped = true;
	if (raFile == null) return;

	try {
		// Closes the movi LIST opened in the header. The index must follow, and its second close
		// ends RIFF.
		chunkEndWriteSize();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	WriteIndex();
	// Runs after the index because it seeks back into the header. The file is closed only after
	// that.
	WriteAftermatch();

	try {
		raFile.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

private void WriteIndex() {
	int z;
	try{

        /* Write the index struc */
        writeString("idx1");
        chunkSizeHere();
        
int tagDirectoryFieldValue = 0x00000010;
        //Write each directory field. <dwIdentifier><dwflags><dwOffset><dwSize>
        for (z = 0; z < framecount; z++) {

            // Each index entry is 16 bytes: id, flags, offset, length.
            writeInt(dataSignature); //dwIdentifier - in this case it is data in binary form
            writeInt(tagDirectoryFieldValue); //Only field that is set is keyframe, which is true, 0x00000010
            //DwOffset of the frame
            writeInt(dataChunkOffsetList.get(z));            // Write integer offset of data chunk
            //size of the frame
            writeInt(dataChunkLengthList.get(z));
        }
	
	chunkEndWriteSize();
	chunkEndWriteSize();

	}
	catch (IOException e) {
	e.printStackTrace();
	}
}

  private int calcFPS()
{
  long deltatime = lastframetimemark - firstframetimemark;
  int fps= 0;
  if(deltatime>0)
  {
  // Frames per 1000 seconds, to go with the scale of 1000: 50 frames over 2000 ms gives 25000,
  // and 10 frames over 20000 ms gives 500. With one frame the time span is zero, so this returns 0.
  fps = (int)((framecount*1000000L)/deltatime);
  }
  return fps;
}

private int calcMicrosPerFrame()
{
 long deltatime = lastframetimemark - firstframetimemark;
  int micros=0;
  if(framecount>0)
  {
  // 2000 ms over 50 frames gives 40000 microseconds.
  micros = (int)((deltatime*1000)/framecount);
  }
 return micros;
}



     /**
      * Reserves a zeroed size field and pushes its offset. The stack holds at most five open
      * chunks; the header nests four (RIFF, hdrl, strl, strf).
      */
     private void chunkSizeHere() throws IOException {
        sizePointers[stackPointer] = raFile.getFilePointer();
        writeInt(0);
        stackPointer++;
    }

    /**
     * Pops the innermost open chunk and fills its size with the bytes written after that size
     * field, e.g. a field at 100 with the pointer now at 150 gets 46. It then moves to the next
     * even offset, e.g. 1001 becomes 1002, as chunks must start on even offsets.
     */
    private void chunkEndWriteSize() throws IOException {
        stackPointer--;
	//go back to size position and write size, then continue
	//seek pulls the pointer back
        
long position = raFile.getFilePointer();
           
raFile.seek(sizePointers[stackPointer]);
        
writeInt((int) (position - (sizePointers[stackPointer] + 4)));

        // continue at the next even offset
        raFile.seek((position + 1)/2 * 2 );
        
    }

private void writeString(String s) throws IOException {
 byte[] bytes = s.getBytes("UTF8");
 raFile.write(bytes);
    }

    /**
     * AVI fields are little-endian, so the low byte is written first.
     */
    private void writeInt(int v) throws IOException {
        // lsb
        raFile.write((v >>> 0) & 0xFF);
        raFile.write((v >>> 8) & 0xFF);
        raFile.write((v >>> 16) & 0xFF);
        raFile.write((v >>> 24) & 0xFF);
    }

    private void writeShort(int v) throws IOException {
        // lsb
        raFile.write((v >>> 0) & 0xFF);
        raFile.write((v >>> 8) & 0xFF);
    }


// "00db" chunk id, little endian
private static final int dataSignature = 0x62643030;

}
