package com.cm.update;

// neither storage nor the apk holds the game data: only a new apk can bring it
public class UpdateApkException extends Exception {
}
