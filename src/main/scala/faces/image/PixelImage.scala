package faces.image

import faces.color.ColorSpaceOperations

/** Size of an image: pixels (x, y) with 0 <= x < width, 0 <= y < height (y runs downwards). */
case class PixelImageDomain(width: Int, height: Int) {
  require(width >= 0 && height >= 0, s"negative image size $width x $height")
  def size: (Int, Int) = (width, height)
  def length: Int = width * height
  def isDefinedAt(x: Int, y: Int): Boolean = x >= 0 && x < width && y >= 0 && y < height
  /** Position of pixel (x, y) in row-major storage. */
  def index(x: Int, y: Int): Int = x + y * width
}

/** What an image returns when read outside its domain. */
trait AccessMode[A] {
  def outsideAccess(x: Int, y: Int, image: PixelImage[A]): A
  /** The same mode for an image whose values went through `f`. */
  def map[B](f: A => B): AccessMode[B]
}

object AccessMode {
  /** Reading outside the domain is an error. */
  case class Strict[A]() extends AccessMode[A] {
    override def outsideAccess(x: Int, y: Int, image: PixelImage[A]): A =
      throw new IndexOutOfBoundsException(s"pixel ($x, $y) is outside the image ${image.domain}")
    override def map[B](f: A => B): AccessMode[B] = Strict[B]()
  }

  /** The nearest border pixel is repeated outwards. */
  case class Repeat[A]() extends AccessMode[A] {
    override def outsideAccess(x: Int, y: Int, image: PixelImage[A]): A =
      image(math.min(math.max(x, 0), image.width - 1), math.min(math.max(y, 0), image.height - 1))
    override def map[B](f: A => B): AccessMode[B] = Repeat[B]()
  }

  /** Everything outside is `value`. */
  case class Padded[A](value: A) extends AccessMode[A] {
    override def outsideAccess(x: Int, y: Int, image: PixelImage[A]): A = value
    override def map[B](f: A => B): AccessMode[B] = Padded(f(value))
  }
}

/** Filter kernel for resampling: weight of a sample at distance x (in pixels of the coarser grid). */
trait InterpolationKernel {
  /** The kernel is zero at |x| >= radius. */
  def radius: Double
  def apply(x: Double): Double
}

object InterpolationKernel {
  /** Triangle (tent) kernel: bilinear interpolation. */
  object BilinearKernel extends InterpolationKernel {
    override val radius: Double = 1.0
    override def apply(x: Double): Double = math.max(0.0, 1.0 - math.abs(x))
  }
}

/**
  * Immutable image of pixel values of type A, stored row by row.
  * Pixels outside the domain are read through the access mode.
  */
class PixelImage[A] private[image](val domain: PixelImageDomain, val accessMode: AccessMode[A], private[image] val data: Array[Any]) {
  require(data.length == domain.length, "image data does not fit the domain")

  def width: Int = domain.width
  def height: Int = domain.height

  def apply(x: Int, y: Int): A =
    if (domain.isDefinedAt(x, y)) data(domain.index(x, y)).asInstanceOf[A]
    else accessMode.outsideAccess(x, y, this)

  def isDefinedAt(x: Int, y: Int): Boolean = domain.isDefinedAt(x, y)

  def withAccessMode(mode: AccessMode[A]): PixelImage[A] = new PixelImage(domain, mode, data)

  def map[B](f: A => B): PixelImage[B] = {
    val mapped = new Array[Any](data.length)
    var i = 0
    while (i < data.length) { mapped(i) = f(data(i).asInstanceOf[A]); i += 1 }
    new PixelImage[B](domain, accessMode.map(f), mapped)
  }

  /** Pairs of pixels of two images of the same size. */
  def zip[B](other: PixelImage[B]): PixelImage[(A, B)] = {
    require(domain == other.domain, s"cannot zip images of sizes $domain and ${other.domain}")
    PixelImage(domain, (x, y) => (this (x, y), other(x, y)))
  }

  /** All pixel values, row by row. */
  def values: IndexedSeq[A] = new IndexedSeq[A] {
    override def length: Int = data.length
    override def apply(i: Int): A = data(i).asInstanceOf[A]
  }

  /** The image with its values held in memory. Images are always stored, so this is the image itself. */
  def buffer: PixelImage[A] = this

  /** A mutable copy. */
  def toBuffer: ImageBuffer[A] = ImageBuffer(this)

  /**
    * Bilinear interpolation between pixel centres, which lie at integer coordinates.
    * Neighbours outside the domain are read through the access mode; those with zero weight are not read.
    */
  def interpolate(implicit ops: ColorSpaceOperations[A]): (Double, Double) => A = (x: Double, y: Double) => {
    val x0 = math.floor(x).toInt
    val y0 = math.floor(y).toInt
    val fx = x - x0
    val fy = y - y0
    def row(yi: Int): A = if (fx == 0.0) apply(x0, yi) else ops.blend(apply(x0 + 1, yi), apply(x0, yi), fx)
    if (fy == 0.0) row(y0) else ops.blend(row(y0 + 1), row(y0), fy)
  }

  /**
    * The image resampled to width x height by a separable filter `kernel`, stretched by the scale
    * factor when shrinking. Samples outside the domain are left out and the weights renormalised.
    */
  def resample(width: Int, height: Int, kernel: InterpolationKernel = InterpolationKernel.BilinearKernel)(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    // source pixels and their weights for each target pixel along one axis
    def weights(from: Int, to: Int): IndexedSeq[IndexedSeq[(Int, Double)]] = {
      val s = from.toDouble / to
      val stretch = math.max(1.0, s)
      (0 until to).map { i =>
        val c = (i + 0.5) * s - 0.5
        val r = kernel.radius * stretch
        val ws = (math.ceil(c - r).toInt to math.floor(c + r).toInt)
          .filter(j => j >= 0 && j < from)
          .map(j => (j, kernel((j - c) / stretch)))
          .filter(_._2 > 0.0)
        val total = ws.map(_._2).sum
        ws.map { case (j, w) => (j, w / total) }
      }
    }
    def combine(ws: IndexedSeq[(Int, Double)], value: Int => A): A =
      ws.foldLeft(ops.zero) { case (sum, (j, w)) => ops.add(sum, ops.scale(value(j), w)) }
    val wx = weights(this.width, width)
    val wy = weights(this.height, height)
    val horizontal = PixelImage(width, this.height, (x: Int, y: Int) => combine(wx(x), j => this (j, y)))
    PixelImage(width, height, (x: Int, y: Int) => combine(wy(y), j => horizontal(x, j))).withAccessMode(accessMode)
  }

  override def toString: String = s"PixelImage(${width}x$height)"
}

object PixelImage {
  def apply[A](width: Int, height: Int, f: (Int, Int) => A): PixelImage[A] = apply(PixelImageDomain(width, height), f)

  def apply[A](domain: PixelImageDomain, f: (Int, Int) => A): PixelImage[A] = {
    val data = new Array[Any](domain.length)
    var y = 0
    while (y < domain.height) {
      var x = 0
      while (x < domain.width) {
        data(domain.index(x, y)) = f(x, y)
        x += 1
      }
      y += 1
    }
    new PixelImage(domain, AccessMode.Strict[A](), data)
  }

  /** Pixel-wise arithmetic of images with values in a colour space. */
  object implicits {
    implicit class PixelImageArithmetic[A](val image: PixelImage[A])(implicit ops: ColorSpaceOperations[A]) {
      def +(other: PixelImage[A]): PixelImage[A] = image.zip(other).map { case (a, b) => ops.add(a, b) }
      def -(other: PixelImage[A]): PixelImage[A] = image.zip(other).map { case (a, b) => ops.sub(a, b) }
      def *(f: Double): PixelImage[A] = image.map(ops.scale(_, f))
      /** Euclidean norm over all pixels and channels. */
      def norm: Double = math.sqrt(image.values.map(ops.normSq).sum)
    }
  }
}
