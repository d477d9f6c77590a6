package uni.dcloud.io.kj_fileslice;

public final class R {

  private R() {
    //empty constructor
  }

}
