/* Stand-in for libASP18_transcoder_jni_jb2.so (the transcoder for that API level): the same as ASP18_transcoder_jni_kk.c. */
#include "ASP18_transcoder_jni_kk.c"
