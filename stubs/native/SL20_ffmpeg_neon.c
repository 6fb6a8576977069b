/* Stand-in for libSL20_ffmpeg_neon.so, the codec library the video engine loads; the engine stand-in decodes nothing. */
