package faces.utils

case class TsaiParameters(
                           cameraParameters: CameraParameters,
                           calibrationParameters: CalibrationParameters,
                           textureRecallParameters: TextureRecallParameters,
                           additionalTransformationParameters: AdditionalTransformationParameters) {

  /**
   * Each group is rendered by its own toString, so the output format depends on those classes.
   */
  override def toString(): String =
    "Tsai{ %s, %s, %s, %s }".format(cameraParameters, calibrationParameters,
      textureRecallParameters, additionalTransformationParameters)
}

object TsaiParameters {

  def fromFile(filename: String) = {
    // The finally closes the source even when parsing throws; closing here works because
    // calStreamParser drains getLines into a list before fromSource returns.
    val source = scala.io.Source.fromFile(filename)
    try fromSource(source) finally source.close()
  }

  def fromSource(is: scala.io.Source) = {
    fromStringList(calStreamParser(is))
  }

  def fromStringList(strings: List[String]) = {
    // Positions are fixed: 0-8 camera, 9-27 calibration, 28-36 texture recall, 37-51 additional
    // transformation, so 9+19+9+15 = 52 values.
    require(strings.length == 52)
    // Once the length check passes, the highest index used, 51, is always present, so a builder
    // can fail only on a bad value, never on a missing entry.
    TsaiParameters(createCameraParameters(strings),
                   createCalibrationParameters(strings),
                   createTextureRecallParameters(strings),
                   createAdditionalTransformationParameters(strings))
  }

  // Collects the value part of every "key=value" line, skipping section headers
  private def calStreamParser(is: scala.io.Source): List[String] = {
    // The buffer keeps values in file order, which the positional builders rely on.
    val string_list = scala.collection.mutable.ListBuffer[String]()

    for (line <- is.getLines) {
      // Any line containing "[" anywhere is dropped, not only a section header.
      if (!line.contains("[")) {
        // "a=b=c" keeps "c"; "key=" splits to one element because trailing empties are dropped, so
        // it is skipped and every later value shifts position.
        val split_string: List[String] = line.split("=").toList
        // For "focal=12.5" the split gives List("focal", "12.5"), so "12.5" is appended.
        if (split_string.size > 1) string_list += split_string.last
      }
    }
    string_list.toList
  }

  private def createCameraParameters(strings: List[String]) = {
    CameraParameters(
      strings.head.toInt,
      strings(1).toInt,
      strings(2).toDouble,
      strings(3).toDouble,
      strings(4).toDouble,
      strings(5).toDouble,
      strings(6).toDouble,
      strings(7).toDouble,
      strings(8).toDouble)
  }

  private def createCalibrationParameters(stringList: List[String]) = {
    CalibrationParameters(
      stringList(9).toDouble,
      stringList(10).toDouble,
      stringList(11).toDouble,
      stringList(12).toDouble,
      stringList(13).toDouble,
      stringList(14).toDouble,
      stringList(15).toDouble,
      stringList(16).toDouble,
      stringList(17).toDouble,
      stringList(18).toDouble,
      stringList(19).toDouble,
      stringList(20).toDouble,
      stringList(21).toDouble,
      stringList(22).toDouble,
      stringList(23).toDouble,
      stringList(24).toDouble,
      stringList(25).toDouble,
      stringList(26).toDouble,
      stringList(27).toDouble)
  }

  private def createTextureRecallParameters(stringList: List[String]) = {
    // toBoolean accepts only "true" or "false" in any case; "1" throws IllegalArgumentException.
    TextureRecallParameters(
      stringList(28).toBoolean,
      stringList(29).toDouble,
      stringList(30).toDouble,
      stringList(31).toDouble,
      stringList(32).toDouble,
      stringList(33).toDouble,
      stringList(34).toDouble,
      stringList(35).toDouble,
      stringList(36).toDouble)
  }

  private def createAdditionalTransformationParameters(stringList: List[String]) = {
    // Indices 37 to 51 are the last fifteen values.
    AdditionalTransformationParameters(
      stringList(37).toDouble,
      stringList(38).toDouble,
      stringList(39).toDouble,
      stringList(40).toDouble,
      stringList(41).toDouble,
      stringList(42).toDouble,
      stringList(43).toDouble,
      stringList(44).toDouble,
      stringList(45).toDouble,
      stringList(46).toDouble,
      stringList(47).toDouble,
      stringList(48).toDouble,
      stringList(49).toDouble,
      stringList(50).toDouble,
      stringList(51).toDouble)
  }
}
