/* Stand-in for libSL20_TMI_Player_dep_ics.so, a dependency the video engine loads first; the engine stand-in needs nothing from it. */
