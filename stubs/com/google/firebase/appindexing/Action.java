// Stand-in for Firebase App Indexing, which Maven Central does not serve: app indexing is not rebuilt.
package com.google.firebase.appindexing;

public class Action {
}
