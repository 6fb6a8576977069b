/* Stand-in for libtranscoder_client.so, the system transcoder client Transcoder loads after its JNI library; the JNI stand-in needs nothing from it. */
