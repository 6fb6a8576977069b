package com.bridatix.asp.util;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class GifUtils {
    private static final String TAG = "mfl_GifUtils";
    private static final AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    
    /**
     * Returns true only when the whole file parses without error and holds more than one image
     * frame. A blank path, a missing file or a malformed stream all give false.
     */
    public static boolean isAnimatedGif(final String file) {
        boolean toReturn = false;
        
        if (StringUtils.isBlank(file)) {
            com.sec.pcw.util.Log.w(TAG, "isAnimatedGif: file parameter blank!");
        } else {
            // parse() is called once per parser; its return value is not needed because err()
            // reflects both open and format failures.
            GifParser parser = new GifParser(file);
                
            parser.parse();
            
            if (!parser.err() && parser.framecount > 1) {
                // More than 1 frame means it's animated
                toReturn = true;
            }
        }
        
        return toReturn; 
    }
    
    /**
     * gif parser.
     */
    private static class GifParser
    {
      /** File read status: No errors. */
      public final static int STATUS_OK = 0;
      /** File read status: Error decoding file (may be partially decoded) */
      public final static int STATUS_FORMAT_ERROR = 1;
      /** File read status: Unable to open source. */
      public final static int STATUS_OPEN_ERROR = 2;
      
      /**
       * Starts as STATUS_OK (0). Any step that sets another value ends the readContents loop and
       * makes parse() return false.
       */
      protected int status;
  
      private InputStream in;
      /**
       * 256 bytes holds any sub-block, since the size prefix is a single unsigned byte (at most
       * 255).
       */
      protected byte[] block = new byte[256]; // current data block
      protected int blockSize = 0; // block size

      /**
       * Counts image separators (0x2C) seen; it is never reset.
       */
      private int framecount = 0;
      
      private String filePath = null;
      
      public GifParser(final String gifFilePath) {
          in = null;
          filePath = gifFilePath;
      }
      
      /**
       * Opens, scans and closes the file; the finally block closes the stream on every path.
       * Returns false when the file cannot be opened or the header or contents set an error
       * status.
       */
      public boolean parse() {
          try {
              in = new FileInputStream(filePath);
              if (null != in) {
                  readHeader();
                  if (err()) {
                      com.sec.pcw.util.Log.e(TAG, "parse: Error parsing header!");
                      return false;
                  }
      
                  readContents();
                  if (err()) {
                      com.sec.pcw.util.Log.e(TAG, "parse: Error parsing contents!");
                      return false;
                  }
              } else {
                  return false;
              }
          } catch (FileNotFoundException e) {
              status = STATUS_OPEN_ERROR;
              com.sec.pcw.util.Log.e(TAG, "parse: File not found: " + filePath);
              return false;
          } finally {
              if (in != null) {
                  try {
                      in.close();
                  } catch (IOException e) {
                      if (LOG_LEVEL.value() <= Log.WARN) {
                          com.sec.pcw.util.Log.w(TAG, "parse: exception caught closing inputstream. ", e);
                      }
                  }
              }
          }
          return true;
      }
      
      /***
       * Parses the gif header;
       */
      protected void readHeader() {
          // 13 bytes are the 6-byte signature and version plus the 7-byte logical screen
          // descriptor, whose packed-fields byte is at index 10.
          final int headerLen = 13;
          
          byte[] header = new byte[headerLen];
          try {
              in.read(header, 0, headerLen);
              
              // Do nothing with the result, try to skip the color table
              // color table size comes from the last byte (packed fields) of the header
              int gctSize = 2 << (header[10] & 7);
           
              // 3 bytes per entry: low bits 0 give 2 entries (6 bytes), low bits 7 give 256
              // entries (768 bytes).
              int ctByteSize = gctSize*3;
              byte[] trash = new byte[ctByteSize];
              if ((header[10] & 0x80) != 0) {
                  in.read(trash);
              }
          } catch (IOException e) {
              status = STATUS_FORMAT_ERROR;
              com.sec.pcw.util.Log.e(TAG, "readHeader: Exception caught reading header: " + e);      
          }
      }
  
      /**
       * Decodes the file data.
       */
      private void readContents() {
          // Reads one block introducer at a time until the trailer 0x3B. Any other byte, including
          // -1 at end of stream, sets STATUS_FORMAT_ERROR and stops the loop.
          boolean done = false;
          int code = 0xFF;
          
          while (!done && !err()) {
              code = read();
  
              if (LOG_LEVEL.value() <= Log.VERBOSE) {
                  com.sec.pcw.util.Log.d(TAG, "readContents: block code: " + code);
              }
              
              switch (code) {
                case 0x3B: // gif trailer
                    done = true;
                    break;
                case 0x21: // extension                  
                    code = read();
                    
                    if (LOG_LEVEL.value() <= Log.VERBOSE) {
                        com.sec.pcw.util.Log.d(TAG, "readContents: Extension code: " + code);
                    }
                    switch (code) {
                        // Plain text extension
                        case 0x01:
                            skip();
                            break;
                        //GCE (graphic control extension) ex: transparency and animation delay             
                        case 0xf9:
                            skip();                      
                            break;
                        //Application extension
                        case 0xFF:
                            // The first sub-block holds the 11-byte application identifier and
                            // authentication code; skip() then consumes the rest up to the
                            // terminator.
                            readBlock();
                            
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            
                            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                                com.sec.pcw.util.Log.d(TAG, "readContents: application name: " + app);
                            }
                            
                            skip();
                            break;
                            
                        // Comment extension
                        case 0xFE: 
                            skip();
                            break;
                            
                        // uninteresting extension
                        default:            
                            skip();    
                            break;
                    }
                    break;
                    
                case 0x2C: // image separator                  
                    // Counted before the frame is read, so a frame that fails still counts, but
                    // the error status makes isAnimatedGif return false anyway.
                    framecount++;
                    readImageFrame();
                    break;
                default:               
                    if (LOG_LEVEL.value() <= Log.VERBOSE) {
                        com.sec.pcw.util.Log.d(TAG, "readContents: " + code + " bad code.");
                    }
                    status = STATUS_FORMAT_ERROR;
                    break;
              }
          }
      }
      
      /**
       * Reads next variable length block from input.
       * 
       * @return number of bytes stored in "buffer"
       */
      protected int readBlock() {
          blockSize = read();
          int n = 0;
          
          if (blockSize > 0) {
              try {
                  int count = 0;
                  
                  while (n < blockSize) {
                      count = in.read(block, n, blockSize - n);
                      if (count == -1)
                          break;
                      n += count;
                  }
              } catch (Exception e) {
                  status = STATUS_FORMAT_ERROR;
                  com.sec.pcw.util.Log.e(TAG, "readBlock: Exception caught reading block. ", e);
              }
              
              if (n < blockSize) {
                  status = STATUS_FORMAT_ERROR;
              }
          }
          return n;
      }
      
      /**
       * Reads image table data and subsequent block data.
       */
      private void readImageFrame() {
          try {
              // image position & size not needed
              readShort(); // (sub)image position & size
              readShort();
              readShort();
              readShort();
              
              int packed = read();
              boolean lctFlag = ((packed & 128) != 0);
              // 2^((packed & 7) + 1): low bits 0 give 2 entries, low bits 7 give 256 entries (768
              // bytes).
              int lctSize = (int) Math.pow(2, (packed & 7) + 1);
            
              // skip the local color table (3 bytes per entry)
              if (lctFlag) {
                  byte[] trash = new byte[lctSize * 3];
                  in.read(trash);
              }
            
              // skip the lzw min code size
              read();
              
              // skip the lzw data sub-blocks
              skip();
              while (blockSize > 0) {
                  skip();
              }
          } catch (Exception e) {
              status = STATUS_FORMAT_ERROR;
              com.sec.pcw.util.Log.e(TAG, "readImageFrame: Exception caught reading image frame: ", e);
          }
      }
      
      /**
       * Reads a 16-bit value from the input stream.
       */
      protected int readShort() {
          // read 16-bit value, LSB first
          return read() | (read() << 8);
      }
      
      /**
       * Skip variable length blocks up to and including next zero length block.
       */
      protected void skip() {
          do {
              readBlock();
          } while ((blockSize > 0) && !err());
      }
      
      /**
       * Reads next 8-bit value, zero-extended to 32-bits.
       */
      protected int read() {
          int curByte = 0;
          try {
              curByte = in.read();
          } catch (Exception e) {
              status = STATUS_FORMAT_ERROR;
          }
          return curByte;
      }
  
      /**
       * Returns true if an error was encountered during reading/decoding
       */
      protected boolean err() {
          return status != STATUS_OK;
      }
    }
}
