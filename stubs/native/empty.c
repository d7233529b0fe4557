/* Empty stand-in for the native libraries HairActivity loads (opencv_java3, mediapipe_jni): it lets System.loadLibrary succeed on this JVM. */
