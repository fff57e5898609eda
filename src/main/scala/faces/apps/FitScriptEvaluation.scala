/*
 * Scores fitted face-model parameter files against reference fits and prints error summaries for
 * each version id. For each version, main builds target and reference path lists that list the
 * same image ids in the same order. It loads each pair through compareRps and compare, then
 * averages the four per-pair errors: shape, color, pose and spherical-harmonics light. It then
 * groups the target paths by the person prefix found in each path, and uses the pairwise
 * difference measures to report how consistent the shape and color coefficients are across one
 * person's images. Every comparison expects a MoMoInstance render object and throws otherwise.
 */
package faces.apps

import java.io.File

import breeze.linalg._
import faces.parameters.{MoMoInstance, RenderParameter, SphericalHarmonicsLight}
import faces.parameters.io.RenderParametersIO

import scala.collection.mutable.{Map => MMap}

object FitScriptEvaluation {

  /**
   * Returns the text before the first underscore, so "001_01_01_051_16" gives "001"; a string with
   * no underscore comes back whole.
   */
  def extractPersonId(id: String): String = id.split("_")(0)

  def main(args: Array[String]): Unit = {
    val versionIds = IndexedSeq(
      "baseline-88bf815", "totalPose-8797924",
      "totalPose-c1cbadf", "totalPose-1b23bad", "totalPose-073eca3", "totalPose-1784abf",
      "totalPose-e053272", "totalPose-0d8a016", "totalPose-bbc00d1", "totalPose-6e44eaa", "totalPose-c361a8b")

    // Both reads end in .get, so a file that cannot be read throws. The tuple order is (shape,
    // color, pose, SH), as built by compare.
    def compareRps(param1Fn: File, param2Fn: File): (Double, Double, Double, Double) = {
      val param1 = RenderParametersIO.fromFile(param1Fn).get
      val param2 = RenderParametersIO.fromFile(param2Fn).get

      compare(param1, param2)
    }


    def isId(str: String): Boolean = {
      // The whole segment must match, with digit groups of lengths 3-2-2-3-2, as in
      // "001_01_01_051_16".
      str.matches("[0-9]{3}_[0-9]{2}_[0-9]{2}_[0-9]{3}_[0-9]{2}")
    }

    def extractIdFromPath(path: String): String = {
      // person prefix (first 3 chars) of the first path segment that looks like an image id, else ""
      def walk(): String = {
        // Stays empty when no segment matches, so all such paths end up under the same key in
        // samePersons.
        var id = ""
        path.split("/").foreach(str => if (isId(str)) {
          id = str.slice(0, 3)
          // This return inside the foreach closure leaves walk at the first matching segment, so
          // later matches are ignored.
          return id
        })
        id
      }

      walk()
    }

    // For the ten targets, this gives five keys, "001" to "005", each holding that person's two
    // paths in input order.
    def samePersons(targets: IndexedSeq[String]): Map[String, List[String]] = {
      val targetPersons: IndexedSeq[(String, String)] = targets.map(tgt => (tgt, extractIdFromPath(tgt)))
      val personIds: MMap[String, List[String]] = MMap()
      for (tp <- targetPersons) {
        // Appends rather than prepends, so each list keeps input order; a path listed twice is
        // kept twice.
        personIds.update(tp._2, personIds.getOrElse(tp._2, List()) ::: List(tp._1))
      }
      personIds.toMap
    }

    def evaluate(versionId: String): Unit = {
      val target = IndexedSeq(
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/001_01_01_051_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/001_01_01_080_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/002_01_01_051_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/002_01_01_080_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/003_01_01_051_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/003_01_01_080_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/004_01_01_051_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/004_01_01_080_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/005_01_01_051_16/fit-best.rps",
        s"/export/fileserver/user1/experiments/fitscript-scala-test/$versionId/005_01_01_080_16/fit-best.rps"
      )

      val reference = IndexedSeq(
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/001_01_01_051_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/001_01_01_080_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/002_01_01_051_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/002_01_01_080_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/003_01_01_051_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/003_01_01_080_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/004_01_01_051_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/004_01_01_080_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/005_01_01_051_16/best.rps",
        "/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/005_01_01_080_16/best.rps"
      )

      // Pairs paths by position and stops at the shorter list, so index i compares the same image
      // id only while both lists stay aligned.
      val errors = (target, reference).zipped.map((t, r) => compareRps(new File(t), new File(r)))
      // Sums the tuples component by component; reduce throws on an empty list. Each sum is
      // divided by the pair count below to give a mean.
      val totalError = errors.reduce((a, b) => (a._1 + b._1, a._2 + b._2, a._3 + b._3, a._4 + b._4))

      println(versionId+" Total Mean abs Errors. " +
        " shape:" + (totalError._1 / errors.length) +
        "  color: " + (totalError._2 / errors.length) +
        " pose: " + (totalError._3 / errors.length) +
        " SH: " + (totalError._4 / errors.length))

      //identity consistency
      val pathsForPersons = samePersons(target)
      // Each person's measure is divided by the number of persons before it is added, so with five
      // persons each contributes one fifth, and the totals are means over persons.
      var shapediff = 0.0
      var colordiff = 0.0
      pathsForPersons.foreach { case (_, v) => {
        // Reads each file again from disk; .get throws if a file cannot be read.
        val params = v.map(path => RenderParametersIO.fromFile(new File(path)).get).toIndexedSeq
        shapediff += differenceMeasureShape(params) / pathsForPersons.size
        colordiff += differenceMeasureColor(params) / pathsForPersons.size
      }
      }

      println(versionId+" identity shapediff: " + shapediff)
      println(versionId+" identity colordiff: " + colordiff)
      println(versionId+" identity sum: " + (shapediff + colordiff))

      println("")
    }

    // Runs the versions one after another in list order, and each prints its own block of results.
    versionIds.foreach(vid => evaluate(vid))
  }

  /**
   * Averages, over all m*m ordered pairs including each parameter with itself, the mean absolute
   * difference of shape coefficients. Self-pairs add zero, so two fits with mean difference d give
   * (0+d+d+0)/4 = d/2. n comes from the head, so an empty sequence throws.
   */
  def differenceMeasureShape(params: IndexedSeq[RenderParameter]): Double = {
    val n = params.head.renderObject match {
      case mi: MoMoInstance => mi.coefficients.shape.length
      case _ => throw new Exception("expects MoMoInstance")
    }
    val m: Double = params.length

    var diff = 0.0
    for (parami <- params) {
      for (paramj <- params) {
        val v = parami.renderObject match {
          case mi: MoMoInstance => paramj.renderObject match {
            case mj: MoMoInstance =>
              // Dividing each absolute difference by n before summing gives the mean absolute
              // difference over coefficients.
              sum((mi.coefficients.shape.map(x => x) - mj.coefficients.shape.map(x => x)).map(el => math.abs(el) / n))
            case _ => throw new Exception("expects MoMoInstance")
          }
          case _ => throw new Exception("expects MoMoInstance")
        }
        diff += v
      }
    }
    return diff / (m * m)
  }

  /**
   * Same pairwise averaging as differenceMeasureShape, applied to the color coefficients.
   */
  def differenceMeasureColor(params: IndexedSeq[RenderParameter]): Double = {
    val n = params.head.renderObject match {
      case mi: MoMoInstance => mi.coefficients.color.length
      case _ => throw new Exception("expects MoMoInstance")
    }
    val m: Double = params.length

    var diff = 0.0
    for (parami <- params) {
      for (paramj <- params) {
        val v = parami.renderObject match {
          case mi: MoMoInstance => paramj.renderObject match {
            case mj: MoMoInstance =>
              sum((mi.coefficients.color.map(x => x) - mj.coefficients.color.map(x => x)).map(el => math.abs(el) / n))
            case _ => throw new Exception("expects MoMoInstance")
          }
          case _ => throw new Exception("expects MoMoInstance")
        }
        diff += v
      }
    }
    return diff / (m * m)
  }

  /**
   * Each returned value is a mean absolute difference: over shape coefficients, color
   * coefficients, the three pose angles and the flattened light coefficients.
   */
  def compare(param1: RenderParameter, param2: RenderParameter): (Double, Double, Double, Double) = {
    // Walks coeff1's indices, so coeff2 must be at least as long. An empty coeff1 gives 0.0/0,
    // which is NaN.
    def compareCoefficients(coeff1: IndexedSeq[Double], coeff2: IndexedSeq[Double]): Double = {
      var sum = 0.0

      for (i <- coeff1.indices) {
        sum += math.abs(coeff1(i) - coeff2(i))
      }

      sum / coeff1.length
    }

    val shape1 = param1.renderObject match {case x:MoMoInstance => x.shape; case _ => throw new Exception("expects MoMoInstance")}
    val shape2 = param2.renderObject match {case x:MoMoInstance => x.shape; case _ => throw new Exception("expects MoMoInstance")}

    val l2shape = compareCoefficients(shape1, shape2)

    val col1 = param1.renderObject match {case x:MoMoInstance => x.color; case _ => throw new Exception("expects MoMoInstance")}
    val col2 = param2.renderObject match {case x:MoMoInstance => x.color; case _ => throw new Exception("expects MoMoInstance")}

    val l2col = compareCoefficients(col1, col2)

    // Flattens each light vector into x, y, z, so nine vectors give 27 values. The cast throws
    // ClassCastException for any other illumination type.
    val sh1 = param1.illumination.asInstanceOf[SphericalHarmonicsLight].coefficients.flatMap(el => IndexedSeq(el.x, el.y, el.z))
    val sh2 = param2.illumination.asInstanceOf[SphericalHarmonicsLight].coefficients.flatMap(el => IndexedSeq(el.x, el.y, el.z))

    val l2SH = compareCoefficients(sh1, sh2)

    // Per-angle absolute differences, averaged over the three angles in the tuple's third slot.
    val dyaw = math.abs(param1.pose.yaw - param2.pose.yaw)
    val dpitch = math.abs(param1.pose.pitch - param2.pose.pitch)
    val droll = math.abs(param1.pose.roll - param2.pose.roll)

    (l2shape, l2col, (dyaw + dpitch + droll) / 3.0, l2SH)
  }
}
