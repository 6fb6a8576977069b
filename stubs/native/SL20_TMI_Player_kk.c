/* Stand-in for libSL20_TMI_Player_kk.so (the video engine for that API level): the same engine as SL20_TMI_Player_lp.c. */
#include "SL20_TMI_Player_lp.c"
