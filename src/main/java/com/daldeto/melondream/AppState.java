package com.daldeto.melondream;

class AppState {
  // State 0: Fatal error
  // State 10: Title
  // State 20: Password
  // State 21: Limbo
  // State 30: Antechamber
  // State 40: Arena
  // State 41: Arena error

  static int state = 10;
}
