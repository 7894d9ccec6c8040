package app.basic.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Class to calculate various mathematical functions.
 */
public class BigMath {

    public static int precision = 50;
    public static int outputScale = -1;
    public static int padLength = -1;
    public static boolean scientific = false;
    public static boolean failed = false;
    public static char decimalSeparator = '.';

    public static final BigDecimal TWO = new BigDecimal("2");
    public static final BigDecimal FOUR = new BigDecimal("4");

    public static final StringBuilder padding = new StringBuilder();

    /**
     * {@code truncated(a,b)}
     * <p>
     * Compute truncated division remainder.
     * <p>
     * This is the remainder as computed in most programming languages.
     * <p>
     * @param a dividend
     * @param b divisor
     * @return {@code a-b*truncate(a/b)}, zero if b is zero, or "ERROR"
     */
    public static String truncRemainder(String a, String b) {
        BigDecimal aa = parse(a);
        BigDecimal bb = parse(b);
        BigDecimal result;
        try {
            // A zero divisor yields zero rather than an error. The quotient is rounded down to an
            // integer exactly, however many digits it needs, before multiplying back; e.g. 7 and
            // -2 give quotient -3.5, truncated -3, remainder 7 - 6 = 1, which has the sign of the
            // dividend.
            result = bb.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : aa.subtract(
                    bb.multiply(
                        truncate(
                            aa.divide(
                                bb,
                                0, BigDecimal.ROUND_DOWN))));
        } catch (final Exception t) {
            return "ERROR";
        }
        return format(result);
    }

    /**
     * {@code floored(a,b)} <br>
     * Compute modulo.
     * <p>
     * <b>Warning!!!</b>
     * <p>
     * This is the modulo function in contrast to the truncated
     * remainder function found in most programming languages including Java.
     * The results differ when the operands have different signs.
     *
     * @param a dividend
     * @param b divisor
     * @return modulo {@code a-b*floor(a/b)}, zero if b is zero, or "ERROR"
     */
    public static String floorModulo(String a, String b) {
        BigDecimal aa = parse(a);
        BigDecimal bb = parse(b);
        BigDecimal result;
        try {
            // Same zero-divisor rule and exact integer quotient as truncRemainder, but rounding
            // toward negative infinity: 7 and -2 give quotient -3.5, floored -4, result 7 - 8 =
            // -1, which has the sign of the divisor.
            result = bb.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : aa.subtract(
                    bb.multiply(
                        floor(
                            aa.divide(
                                bb,
                                0, BigDecimal.ROUND_FLOOR))));
        } catch (final Exception t) {
            return "ERROR";
        }
        return format(result);
    }
    
    /**
     * {@code factorial(a)}
     * <p>
     * Compute factorial calculation.
     * <p>
     * @param num  a
     * @return {@code a!}, or "ERROR" if a is negative
     */
    public static String factorial(final int num) {
        BigDecimal result;
        try {
            // The negative case is thrown and caught right here so it is reported as "ERROR" like
            // the other string functions. Zero skips the loop and yields 1.
            if (num < 0) {
                throw new ArithmeticException("Cannot take factorial of a negative number " + num);
            } else {
                result = BigDecimal.ONE;
                for (int i = 1; i <= num; i++) {
                    result = result.multiply(new BigDecimal(i));
                }
            }
        } catch (final Exception t) {
            return "ERROR";
        }
        return format(result);
    }

    /**
     * Euler's number {@code e} to a fixed number of digits.
     */
    public static BigDecimal E = new BigDecimal("2.71828182845904523536028747135266249775724709369995957496696762772407663035354759457138217852516642742746639193200305992181741359662904357290033429526059563073813232862794349076323382988075319525101901157383418793070215408914993488416750924476146066808226480016847741185374234544243710753907774499206955170276183860626133138458300075204493382656029760673711320070932870912744374704723069697720931014169283681902551510865746377211125238978442505695369677078544996996794686445490598793163688923009879312773617821542499922957635148220826989519366803318252886939849646510582093923982948879332036250944311730123819706841614039701983767932068328237646480429531180232878250981945581530175671736133206981125099618188159304169035159888851934580727386673858942287922849989208680582574927961048419844436346324496848756023362482704197862320900216099023530436994184914631409343173814364054625315209618369088870701676839642437814059271456354906130310720851038375051011574770417189861068739696552126715468895703503540212340784981933432106817012100562788023519303322474501585390473041995777709350366041699732972508868769664035557071622684471625607988265178713419512466520103059212366771943252786753985589448969709640975459185695638023637016211204774272283648961342251644507818244235294863637214174023889344124796357437026375529444833799801612549227850925778256209262264832627793338656648162772516401910590049164499828931");

    /**
     * Cached value of pi.
     * <p>
     * Replaced by {@link #computePi(int)} when more digits are needed.
     */
    public static BigDecimal PI = new BigDecimal("3.14159265358979323846264338327950288419716939937510582097494459230781640628620899862803482534211706798214808651328230664709384460955058223172535940812848111745028410270193852110555964462294895493038196442881097566593344612847564823378678316527120190914564856692346034861045432664821339360726024914127372458700660631558817488152092096282925409171536436789259036001133053054882046652138414695194151160943305727036575959195309218611738193261179310511854807446237996274956735188575272489122793818301194912983367336244065664308602139494639522473719070217986094370277053921717629317675238467481846766940513200056812714526356082778577134275778960917363717872146844090122495343014654958537105079227968925892354201995611212902196086403441815981362977477130996051870721134999999837297804995105973173281609631859502445945534690830264252230825334468503526193118817101000313783875288658753320838142061717766914730359825349042875546873115956286388235378759375195778185778053217122680661300192787661119590921642019893809525720106548586327886593615338182796823030195203530185296899577362259941389124972177528347913151557485724245415069595082953311686172785588907509838175463746493931925506040092770167113900984882401285836160356370766010471018194295559619894676783744944825537977472684710404753464620804668425906949129331367702898915210475216205696602405803815019351125338243003558764024749647326391419927260426992279678235478163600934172164121992458631503028618297455570674983850549458858692699569092721079750930295532116534498720275596023648066549911988183479775356636980742654252786255181841757467289097777279380008164706001614524919217321721477235014");

    /**
     * Cached value of the natural logarithm of 2.
     * <p>
     * Replaced in {@link #ln(BigDecimal, int)} when more digits are needed.
     */
    public static BigDecimal LN2 = new BigDecimal("0.69314718055994530941723212145817656807550013436025525412068000949339362196969471560586332699641868754200148102057068573368552023575813055703267075163507596193072757082837143519030703862389167347112335011536449795523912047517268157493206515552473413952588295045300709532636664265410423915781495204374043038550080194417064167151864471283996817178454695702627163106454615025720740248163777338963855069526066834113727387372292895649354702576265209885969320196505855476470330679365443254763274495125040606943814710468994650622016772042452452961268794654619316517468139267250410380254625965686914419287160829380317271436778265487756648508567407764845146443994046142260319309673540257444607030809608504748663852313818167675143866747664789088143714198549423151997354880375165861275352916610007105355824987941472950929311389715599820565439287170007218085761025236889213244971389320378439353088774825970171559107088236836275898425891853530243634214367061189236789192372314672321720534016492568727477823445353476481149418642386776774406069562657379600867076257199184734022651462837904883062033061144630073719489002743643965002580936519443041191150608094879306786515887090060520346842973619384128965255653968602219412292420757432175748909770675268711581705113700915894266547859596489065305846025866838294002283300538207400567705304678700184162404418833232798386349001563121889560650553151272199398332030751408426091479001265168243443893572472788205486271552741877243002489794540196187233980860831664811490930667519339312890431641370681397776498176974868903887789991296503619270710889264105230924783917373501229842420499568935992206602204654941510613");

    /**
     * Compute the arithmetic geometric mean.
     *
     * @param a   number a
     * @param b   number b
     * @param dps number of decimal places
     * @return a number AGM(a, b) with accuracy 'dps'
     */
    public static BigDecimal agm(BigDecimal a, BigDecimal b, final int dps) {
        BigDecimal diff;
        // a (geometric) mean of 2 numbers is the 2nd root of their product
        // a (arithmetic) mean of 2 numbers is (a+b)/2
        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
        BigDecimal t; // arithmetic mean of a and b
        while (true) {
            t = a.add(b).divide(TWO, dps + 10, BigDecimal.ROUND_HALF_EVEN);
            b = sqrt(a.multiply(b), dps + 10);
            diff = t.subtract(b).abs();
            if (diff.compareTo(epsilon) > 0) {
                a = t;
            } else {
                // requested accuracy reached.
                break;
            }
        }
        return t;
    }

    /**
     * Compute the truncation of a given number.
     *
     * @param number number we take truncate
     * @return the truncated number
     */
    public static BigDecimal truncate(final BigDecimal number) {
        return number.setScale(0, BigDecimal.ROUND_DOWN);
    }

    /**
     * Compute the floor of a given number.
     *
     * @param number number we take floor of
     * @return number floor of the given number
     */
    public static BigDecimal floor(final BigDecimal number) {
        return number.setScale(0, BigDecimal.ROUND_FLOOR);
    }

    public static void resetFailed() {
        failed = false;
    }

    public static void setOutputScale(int s) {
        outputScale = s;
    }

    public static boolean isValid(String str) {
        final BigDecimal number;
        try {
            number = parse(str);
            // Only parse can fail here; a null or malformed string makes this false, and any
            // parsable number makes it true.
            number.multiply(BigDecimal.ONE);
        } catch (final Exception t) {
            return false;
        }
        return true;
    }

    /**
     * Divide 2 given number and return the result and the remainder.
     *
     * @param div   divider
     * @param divis divisor
     * @param s     precision
     * @return an array of the formatted quotient and remainder
     */
    public static String[] divRem(String div, String divis, final int s) {
        final BigDecimal dividedNumber = parse(div);
        final BigDecimal divisor = parse(divis);
        final String[] res = new String[] {
            "ERROR", "ERROR"
        };
        final BigDecimal[] quotientAndRemainder;
        try {
            // The MathContext limits the precision of the integer quotient; if s is too small to
            // hold it exactly, BigDecimal throws ArithmeticException and both entries stay
            // "ERROR". s of 0 means unlimited precision.
            quotientAndRemainder = dividedNumber.divideAndRemainder(divisor, new MathContext(s));
            if (quotientAndRemainder == null) {
                return res;
            }
        } catch (final Exception t) {
            return res;
        }
        res[0] = format(quotientAndRemainder[0]);
        res[1] = format(quotientAndRemainder[1]);
        return res;
    }

    /**
     * return a BigDecimal parsed with the configured decimal separator.
     * @param value string
     * @return BigDecimal
     */
    public static BigDecimal parse(final String value) {
        // Any other configured separator is mapped to '.'; with the default '.', a ',' is also
        // read as a decimal point, so "1,5" and "1.5" both parse as 1.5. Null input throws from
        // replace, and a malformed string throws NumberFormatException; callers either catch this
        // or let it propagate.
        if (decimalSeparator != '.') {
            return new BigDecimal(value.replace(decimalSeparator, '.'));
        } else {
            return new BigDecimal(value.replace(',', '.'));
        }
    }

    public static void setPrecision(int p) {
        precision = p;
    }

    public static void setPadLength(int length) {
        padLength = length;
    }

    public static boolean isZero(String str) {
        return parse(str).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Prepend a result string with as many zeroes as necessary
     * to pad the result string to a fixed length.
     * @param result the string to pad
     * @return the padded string or the input string
     */
    public static String padLeft(final String result) {
        // padding is a shared builder that only grows, holding at least padLength - l zeroes; the
        // substring calls read from it and never change it, so repeated calls reuse the same
        // zeroes.
        if (padLength > 0) {
            final int l = result.length();
            while (padding.length() < padLength - l) {
                padding.append('0');
            }
            // Results already at or beyond padLength come back unchanged; they are never
            // truncated.
            if (padLength - l > 0) { // otherwise return the result 
                if (l > 0) {
                    final StringBuilder sb;
                    final String s;
                    // The zeroes go after the minus sign, so "-5" padded to 4 becomes "-005": the
                    // sign counts toward the length.
                    if (result.charAt(0) == '-') {
                        // with leading negative sign
                        sb = new StringBuilder("-");
                        // take the negative sign away and append the padded string
                        sb.append(padding.substring(0, padLength - l));
                        s = result.substring(1);
                    } else {
                        // it was not a negative sign
                        sb = new StringBuilder();
                        sb.append(padding.substring(0, padLength - l));
                        s = result;
                    }
                    sb.append(s);
                    return sb.toString();
                } else {
                    // An empty result becomes padLength zeroes.
                    return padding.substring(0, padLength);
                }
            }
        }
        return result;
    }

    /**
     * Format a BigDecimal in the scientific format 2.456E+89
     * <p>
     * The decimal point is moved one digit at a time until exactly one
     * non-zero digit is left of it, counting the exponent. The mantissa is
     * then optionally rounded to the output scale, and the exponent is
     * appended unless it is zero.
     *
     * @param number The input BigDecimal that is to be converted to a string
     * @return The formatted string
     */

    public static String toScientific(final BigDecimal number) {
        // Zero is handled first because the loop that scales by ten would never bring it to at
        // least one and would not end.
        if (number.compareTo(BigDecimal.ZERO) == 0) {
            return padLeft("0");
        }

        // copy the input number to a new number where we can make changes
        BigDecimal num = number;

        int bigExponent = 0;

        // Collect the big exponent
        while (num.abs().compareTo(BigDecimal.ONE) < 0) {
            num = num.movePointRight(1);
            bigExponent--;
        }

        while (num.abs().compareTo(BigDecimal.TEN) >= 0) {
            num = num.movePointLeft(1);
            bigExponent++;
        }

        if (bigExponent == 0) {
            if (outputScale < 0) {
                return padLeft(toPlainText(num.stripTrailingZeros()));

            } else {
                // round the number
                num = num.setScale(outputScale, BigDecimal.ROUND_HALF_UP);
                return padLeft(toPlainText(num));
            }
        } else {
            final String sgn = bigExponent > 0 ? "+" : "";
            if (outputScale < 0) {
                // Only the mantissa is padded; the exponent suffix is appended after padLeft, so
                // the full string can exceed padLength.
                return padLeft(toPlainText(num.stripTrailingZeros())) + "E" + sgn
                    + Integer.toString(bigExponent);
            } else {
                // round the number
                num = num.setScale(outputScale, BigDecimal.ROUND_HALF_UP);
                return padLeft(toPlainText(num)) + "E" + sgn
                    + Integer.toString(bigExponent);
            }

        }
    }

    public static BigDecimal computePi(final int dps) {
        // The cached value is used whenever it already has enough decimal places; only larger
        // requests run the computation.
        if (dps <= PI.scale()) {
            return PI.setScale(dps, BigDecimal.ROUND_HALF_UP);
        }
        // we calculate 10 more digits to make sure that rounding works
        final MathContext mc = new MathContext(dps + 10);
        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
        /* a is initialized to 1 and b to 1/sqrt(2). */
        BigDecimal a = BigDecimal.ONE.setScale(dps + 10);
        BigDecimal b = BigDecimal.ONE.divide(sqrt(TWO, dps + 10), mc);
        /* t and p are initialized to 1/4 and 1 respectively. */
        BigDecimal t = new BigDecimal("0.25").setScale(dps + 10);
        BigDecimal p = BigDecimal.ONE.setScale(dps + 10);
        BigDecimal pi = BigDecimal.ZERO;
        /* Check for convergence to the desired accuracy. */
        while (a.subtract(b).abs().compareTo(epsilon) > 0) {
            final BigDecimal prevA;
            /* Copy a. */
            prevA = a;

            /* Arithmetic geo mean. */
            a = a.add(b).divide(TWO, mc);
            b = sqrt(prevA.multiply(b), dps + 10);
            final BigDecimal dePrevAmA = prevA.subtract(a);
            t = t.subtract(p.multiply(dePrevAmA.multiply(dePrevAmA)));
            p = TWO.multiply(p);
            /* Calculate the current estimate of pi. */
            final BigDecimal sum = a.add(b);
            pi = (sum.multiply(sum)).divide(FOUR.multiply(t), mc);
        }
        // The static cache is replaced with the longer value, so later calls with dps up to this
        // scale return without recomputing. This write is not synchronized.
        PI = pi.setScale(dps, BigDecimal.ROUND_HALF_UP);
        return PI;
    }

    /**
     * Reduce the angle modulo pi to the range -pi/2 .. pi/2.
     * <p>
     * Used for functions with period pi.
     * @param originalAngle the angle in radians
     * @param dps decimal places
     * @return the reduced angle
     */
    public static BigDecimal normalizeAngle(final BigDecimal originalAngle, final int dps) {
        // Pi is taken with 10 extra places so the reduction error stays below the rounding to dps
        // places.
        final BigDecimal pi = computePi(dps + 10);
        final BigDecimal PIO2 = pi.divide(TWO);
        // the remainder of pi is negative only if the original was
        BigDecimal angle = originalAngle.remainder(pi);
        if (angle.compareTo(PIO2) > 0) {
            angle = angle.subtract(pi);
        } else if (angle.compareTo(PIO2.negate()) < 0) {
            angle = angle.add(pi);
        }
        return angle.setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal wrapTwoPi(final BigDecimal originalAngle, final int dps) {
        final BigDecimal PI2 = computePi(dps + 10).multiply(TWO);

        // the remainder of 2pi is negative only if the original was
        final BigDecimal remainder = originalAngle.remainder(PI2);
        // Adding 2pi once to a negative remainder moves it into 0 .. 2pi, since the remainder is
        // greater than -2pi.
        final BigDecimal angle = remainder.compareTo(BigDecimal.ZERO) < 0 ? remainder.add(PI2) : remainder;

        return angle.setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal hypot(final BigDecimal x, final BigDecimal y, final int dps) {
        // x and y may have any sign since they are squared.
        return sqrt(x.pow(2).add(y.pow(2)), dps + 10).setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal toDegrees(final BigDecimal x, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        return x.multiply(new BigDecimal(180).divide(computePi(dps + 10), mc)).setScale(dps,
            BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Round/Trim and format a number to string.
     * @param x a number to format and return
     * @return the formatted string of the number
     */
    public static String format(final BigDecimal x) {
        // Scientific mode overrides outputScale as the branch selector; toScientific applies
        // outputScale to the mantissa itself.
        if (scientific) {
            return toScientific(x);
        }
        if (outputScale < 0) {
            // A negative outputScale means no fixed scale: trailing zeroes are dropped, so 2.500
            // prints as 2.5 and 100 as 100 (toPlainString shows no exponent).
            return padLeft(toPlainText(x.stripTrailingZeros()));
        } else {
            // round the number
            return padLeft(toPlainText(x.setScale(outputScale, BigDecimal.ROUND_HALF_UP)));
        }
    }

    public static BigDecimal toRadians(final BigDecimal x, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        return x.multiply(computePi(dps + 10).divide(new BigDecimal(180), mc)).setScale(dps,
            BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Computes Euler's number raised to the power x with dps decimal places.
     */
    public static BigDecimal exp(final BigDecimal x, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        if (x.compareTo(BigDecimal.ZERO) < 0) {
            // Negative arguments use exp(-x) = 1/exp(x), so the series is only ever summed for
            // positive x, where every term is positive and no cancellation happens.
            return BigDecimal.ONE.divide(exp(x.negate(), dps + 10), mc).setScale(dps, BigDecimal.ROUND_HALF_UP);
        } else if (x.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE.setScale(dps, BigDecimal.ROUND_HALF_UP);
        }
        // taylor series 1 + x + x^2/2! + x^3/3! + ...
        BigDecimal termK = BigDecimal.ONE;
        BigDecimal sum = x.add(termK);
        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
        BigDecimal term = x;
        do {
            termK = termK.add(BigDecimal.ONE);
            // The term is built from the previous one, x^k/k! = x^(k-1)/(k-1)! * x/k, so no
            // factorial or power is formed. The loop ends once a term falls to 1e-(dps+5); for
            // large x the terms rise before they fall, so it runs longer.
            term = term.multiply(x.divide(termK, mc));
            sum = sum.add(term);
        } while (term.compareTo(epsilon) > 0);
        return sum.setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * returns the natural logarithm of a BigDecimal.
     * @param x    the BigDecimal to take the logarithm of
     * @param dps decimal places
     * @return logarithm of x
     * @throws ArithmeticException on invalid argument
     */
    public static BigDecimal ln(BigDecimal x, final int dps) {
        if (x.compareTo(BigDecimal.ZERO) <= 0) {
            // we cannot compute log of zero or negative numbers
            throw new ArithmeticException();
        } else if (x.compareTo(BigDecimal.ONE) == 0) {
            // log of one is zero
            return BigDecimal.ZERO.setScale(dps, BigDecimal.ROUND_HALF_UP);
        }

        final int invLog2dps = dps + 10; // 10 extra digits for rounding
        final BigDecimal ln2;
        // ln(2) is needed with 10 extra places to add back the factors of 2 removed below; the
        // cached value is used if it is long enough, or unused when x lies in 0.75 .. 1.5.
        if (invLog2dps <= LN2.scale()
            || (x.compareTo(new BigDecimal(0.75)) >= 0 && x.compareTo(new BigDecimal(1.5)) <= 0)) {
            ln2 = LN2.setScale(invLog2dps, BigDecimal.ROUND_HALF_UP);
        } else {
            // the cached value is too short: ln(2) = 2 * ln(sqrt(2))
            final int ln2dps = invLog2dps + 10;
            // This recursive call uses sqrt(2), which lies between 0.75 and 1.5, so it needs no
            // halving and therefore no ln(2); the recursion stops here. The cache is replaced with
            // the longer value.
            LN2 = ln(BigMath.sqrt(TWO, ln2dps), ln2dps).multiply(TWO).setScale(invLog2dps,
                BigDecimal.ROUND_HALF_UP);
            ln2 = LN2;
        }

        // 2 as a special case
        if (x.compareTo(TWO) == 0) {
            return ln2.setScale(dps, BigDecimal.ROUND_HALF_UP);
        }
        // Above 250 places the AGM formula is used; it needs pi and two AGMs at about twice the
        // digits, e.g. dps 300 uses e = 1e-600 and 601 places.
        if (dps > 250) {
            // for many digits use the arithmetic geometric mean:
            // ln(x) = pi/2 * (1/agm(1, e) - 1/agm(1, x*e)) for a tiny e
            final BigDecimal e = BigDecimal.ONE.movePointLeft(dps * 2);
            final BigDecimal a = BigMath.agm(BigDecimal.ONE, e, dps * 2 + 1);
            final BigDecimal xe = x.multiply(e);
            final BigDecimal b = BigMath.agm(BigDecimal.ONE, xe, dps * 2 + 1);
            final BigDecimal half = BigDecimal.ONE.divide(a, dps + 100, BigDecimal.ROUND_HALF_EVEN).subtract(
                BigDecimal.ONE.divide(b, dps * 2 + 1, BigDecimal.ROUND_HALF_EVEN)).divide(TWO, dps + 10,
                BigDecimal.ROUND_HALF_EVEN);
            return computePi(dps + 10).multiply(half).setScale(dps, BigDecimal.ROUND_HALF_UP);
        }
        final MathContext mc = new MathContext(dps + 10);
        BigDecimal ad = BigDecimal.ZERO; // how often x was halved (positive) or doubled (negative)

        if (x.compareTo(BigDecimal.ONE) > 0) {
            // reduce x until it is at most 1.5
            while (x.compareTo(new BigDecimal(1.5)) > 0) {
                x = x.divide(TWO, mc);
                ad = ad.add(BigDecimal.ONE);
            }
        } else {
            // increase x until it is at least 0.75
            while (x.compareTo(new BigDecimal(0.75)) < 0) {
                x = x.multiply(TWO, mc); // 2.0 * x
                ad = ad.subtract(BigDecimal.ONE);
            }
        }

        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
        // ln(x) = 2 * (m + m^3/3 + m^5/5 + ...) where m = (x-1)/(x+1)
        final BigDecimal m = x.subtract(BigDecimal.ONE);
        final BigDecimal p = x.add(BigDecimal.ONE);

        BigDecimal m2 = m.divide(p, mc);
        final BigDecimal mSquare = m2.multiply(m2); // this will not change till the end
        int k = 1;
        BigDecimal mAdd = m2;
        final BigDecimal result;
        while (true) {
            // mAdd holds m^(2k+1); each pass adds one term m^(2k+1)/(2k+1), and stops when the sum
            // changes by no more than 1e-(dps+5).
            mAdd = mAdd.multiply(mSquare);
            final BigDecimal dk = m2.add(mAdd.divide(new BigDecimal(2 * k + 1), mc));
            k++;
            if (dk.subtract(m2).abs().compareTo(epsilon) <= 0) {
                // requested accuracy reached; add back the factors of 2 taken out above
                result = dk.multiply(TWO).add(ad.multiply(ln2));
                break;
            }
            m2 = dk;
        }
        return result.setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Compute the square root with Newton's method.
     *
     * @param x   a BigDecimal number to calculate the square root of
     * @param dps decimal places
     * @return the square root of x
     * @throws ArithmeticException if x is negative
     */
    public static BigDecimal sqrt(final BigDecimal x, final int dps) {
        // Zero needs no Newton steps; negatives are rejected.
        if (x.signum() == 0) return BigDecimal.ZERO.setScale(dps);
        if (x.compareTo(BigDecimal.ZERO) < 0) {
            // we do not compute square root of negative numbers
            throw new ArithmeticException("negative argument " + x.toString() + " of square root");
        }
        final MathContext mc = new MathContext(dps + 10);
        // we start with a guess for the root and
        // keep improving the guess to required dps limit.
        // the guess is a power of ten with half as many digits as the integer part of x
        final BigInteger bi = x.toBigInteger();
        final String intString = bi.toString();
        // The start value is 10^((d-1)/2) for an integer part of d digits, with even d rounded
        // down to d-1; e.g. 12345 gives 10^2. A fraction below 1 has integer part "0", one digit,
        // so it starts at 1.
        final int intLength = intString.length() % 2 == 0 ? intString.length() - 1 : intString.length();
        final int sqrtExponent = intLength / 2;
        BigDecimal z = BigDecimal.ONE.movePointRight(sqrtExponent);
        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps+5);
        while (true) {
            // Newton step z = (x/z + z)/2, carried with 10 guard digits, repeated until successive
            // guesses differ by at most 1e-(dps+5).
            final BigDecimal zNew = x.divide(z, mc).add(z).divide(TWO, mc);
            if (zNew.subtract(z).abs().compareTo(epsilon) > 0) {
                z = zNew;
            } else {
                // requested accuracy reached.
                z = zNew;
                break;
            }
        }
        return z.setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * returns the sine of an angle.
     *
     * @param arg the angle to take the sine of
     * @param dps decimal places
     */
    public static BigDecimal sin(final BigDecimal arg, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        // Odd symmetry: sin(-x) = -sin(x), so only non-negative angles reach the reductions below.
        if (arg.compareTo(BigDecimal.ZERO) < 0) {
            return sin(arg.negate(), dps).negate();
        } else if (arg.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            // reduce the angle to 0 .. 2pi
            final BigDecimal a = wrapTwoPi(arg, dps + 10);

            final BigDecimal pi = computePi(dps + 10);

            // pi .. 2pi: sin(a) = -sin(a - pi)
            if (a.compareTo(pi) > 0) {
                final BigDecimal b = a.subtract(pi);
                return sin(b, dps).negate();
            }

            // pi/2 .. pi: sin(a) = sin(pi - a)
            if (a.multiply(TWO).compareTo(pi) > 0) {
                return sin(pi.subtract(a), dps);
            }

            // pi/4 .. pi/2: sin(a) = cos(pi/2 - a)
            final BigDecimal a4 = a.multiply(FOUR);
            final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps+5);
            // The epsilon test keeps angles equal to pi/4 within rounding on the series path, so
            // sin and cos cannot keep handing the same angle back and forth.
            if (a4.compareTo(pi) > 0 && a4.subtract(pi).abs().compareTo(epsilon) > 0) {
                return cos(pi.divide(TWO, mc).subtract(a), dps);
            }

            /* taylor series for sine
            sum  = a - (a^3/3!) + (a^5/5!) - (a^7/7!) + ........
            */
            BigDecimal aResult = a;
            BigInteger fak = BigInteger.ONE;
            int n = 1;
            BigDecimal term = a;
            while (true) {
                // fak holds (2n+1)! and term holds (-1)^n a^(2n+1); both grow by two factors per
                // pass.
                fak = fak.multiply(new BigInteger("" + 2 * n));
                fak = fak.multiply(new BigInteger("" + (2 * n + 1)));
                term = term.multiply(a).multiply(a).negate();
                final BigDecimal step = term.divide(new BigDecimal(fak), mc);
                aResult = aResult.add(step);
                if (step.abs().compareTo(epsilon) < 0) {
                    return aResult.setScale(dps, BigDecimal.ROUND_HALF_UP);
                }
                n++;
            }
        }
    }

    /**
     * returns the cosine of an angle.
     *
     * @param arg the argument to take the cosine of
     * @param dps decimal places
     */
    public static BigDecimal cos(final BigDecimal arg, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        if (arg.compareTo(BigDecimal.ZERO) < 0) {
            // Even symmetry: cos(-x) = cos(x).
            return cos(arg.negate(), dps);
        } else if (arg.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        }

        // reduce the angle to 0 .. 2pi
        final BigDecimal a = wrapTwoPi(arg, dps + 10);

        final BigDecimal pi = computePi(dps + 10);
        // pi .. 2pi: cos(a) = -cos(a - pi)
        if (a.compareTo(pi) > 0) {
            final BigDecimal b = a.subtract(pi);
            return cos(b, dps).negate();
        }

        // pi/2 .. pi: cos(a) = -cos(pi - a)
        if (a.multiply(TWO).compareTo(pi) > 0) {
            final BigDecimal b = pi.subtract(a);
            return cos(b, dps).negate();
        }

        // pi/4 .. pi/2: cos(a) = sin(pi/2 - a)
        final BigDecimal a4 = a.multiply(FOUR);
        final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps+5);
        // Same pi/4 tolerance as in sin, so the two functions stop redirecting each other at that
        // angle.
        if (a4.compareTo(pi) > 0 && a4.subtract(pi).abs().compareTo(epsilon) > 0) {
            return sin(pi.divide(TWO, mc).subtract(a), dps);
        }

        /* taylor series for cosine
        sum  = 1 - (a^2/2!) + (a^4/4!) - (a^6/6!) + ........
        */
        BigDecimal aResult = BigDecimal.ONE;
        BigDecimal term = aResult;
        int n = 1;
        BigInteger fak = BigInteger.ONE;
        while (true) {
            final int hn = 2 * n;
            // fak holds (2n)! and term holds (-1)^n a^(2n).
            fak = fak.multiply(new BigInteger("" + (hn - 1)));
            fak = fak.multiply(new BigInteger("" + hn));
            term = term.multiply(a).multiply(a).negate();
            final BigDecimal step = term.divide(new BigDecimal(fak), mc);
            aResult = aResult.add(step);
            if (step.abs().compareTo(epsilon) < 0) {
                return aResult.setScale(dps, BigDecimal.ROUND_HALF_UP);
            }
            n++;
        }
    }

    /**
     * returns the tangent of an angle.
     *
     * @param arg the argument to take the tangent of
     * @param dps decimal places
     */
    public static BigDecimal tan(final BigDecimal arg, final int dps) {
        if (arg.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else if (arg.compareTo(BigDecimal.ZERO) < 0) {
            return tan(arg.negate(), dps).negate();
        }
        // Tangent has period pi, so the angle is first reduced to -pi/2 .. pi/2, and sine and
        // cosine work with 10 guard digits. At an odd multiple of pi/2 the cosine rounds to zero
        // and the division throws.
        final BigDecimal arg1 = normalizeAngle(arg, dps + 10);
        final MathContext mc = new MathContext(dps + 10);
        return sin(arg1, dps + 10).divide(cos(arg1, dps + 10), mc).setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * returns the cotangent of an angle.
     *
     * @param arg the value to take the cotangent of
     * @param dps decimal places
     */
    public static BigDecimal cot(final BigDecimal arg, final int dps) {
        if (arg.compareTo(BigDecimal.ZERO) == 0) {
            throw new ArithmeticException("Cannot take cot of zero " + arg.toString());
        } else if (arg.compareTo(BigDecimal.ZERO) < 0) {
            return cot(arg.negate(), dps).negate();
        }
        // Same reduction as tan; the zero check above only catches an exact zero, so multiples of
        // pi reach the division, where a sine that rounds to zero throws.
        final BigDecimal arg1 = normalizeAngle(arg, dps + 10);
        final MathContext mc = new MathContext(dps + 10);
        return cos(arg1, dps + 10).divide(sin(arg1, dps + 10), mc).setScale(dps, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * returns the arc sine in radians.
     *
     * @param xx the value to take the arc sine of
     * @param dps decimal places
     */
    public static BigDecimal asin(BigDecimal xx, final int dps) {
        final MathContext mc = new MathContext(dps + 10);
        // Arguments outside -1 .. 1 have no real arc sine and throw.
        if (xx.compareTo(BigDecimal.ONE) > 0 || xx.compareTo(BigDecimal.ONE.negate()) < 0) {
            throw new ArithmeticException("Out of range argument " + xx.toString() + " of asin");
        } else if (xx.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else if (xx.compareTo(BigDecimal.ONE) == 0) {
            return computePi(dps + 10).divide(TWO, mc).setScale(dps,
                BigDecimal.ROUND_HALF_UP).setScale(dps, BigDecimal.ROUND_HALF_UP);
        } else if (xx.compareTo(BigDecimal.ZERO) < 0) {
            return asin(xx.negate(), dps).negate();
        } else if (xx.compareTo(new BigDecimal(0.7d)) > 0) {
            /*
            arcsin(x) = pi/2 - sqrt(2(1-x)) * (1 + sum[k=1 -> inf] ((2k-1)!! / k!) * ((1-x)/4)^k / (2k+1))
            */
            final BigDecimal oneMinusX = BigDecimal.ONE.subtract(xx);
            final BigDecimal x4 = oneMinusX.divide(FOUR, mc);
            BigDecimal xx4k1 = BigDecimal.ONE;
            BigInteger dfk = BigInteger.ONE;
            final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps+5);
            int k = 1;
            BigDecimal sum = xx4k1;
            BigInteger df2k = dfk;
            while (true) {
                final int k2 = 2 * k;
                // dfk accumulates (2k-1)!! and df2k accumulates k!, each gaining one factor per
                // pass.
                dfk = dfk.multiply(new BigInteger("" + (k2 - 1)));
                df2k = df2k.multiply(new BigInteger("" + k));
                if (k == 1) {
                    xx4k1 = x4;
                } else {
                    xx4k1 = xx4k1.multiply(x4);
                }

                final BigDecimal last = xx4k1.multiply(new BigDecimal(dfk))
                    .divide(new BigDecimal(df2k.multiply(new BigInteger("" + (k2 + 1)))), mc);
                sum = sum.add(last);
                // continue until the terms are small enough
                if (last.abs().compareTo(epsilon) < 0) {
                    final BigDecimal y = sqrt(oneMinusX.multiply(TWO), dps + 10).multiply(sum);
                    final BigDecimal oneHalfPi = computePi(dps + 10).divide(TWO, mc);
                    final BigDecimal result = oneHalfPi.subtract(y);
                    return result.setScale(dps, BigDecimal.ROUND_HALF_UP);
                }
                k++;
            }
        } else {
            /*
            taylor series for inverse sine
            sum = x + sum[k=1 -> inf] ((2k-1)!! / (2k)!!) * x^(2k+1) / (2k+1)
            */
            final BigDecimal xxSq = xx.multiply(xx);
            BigDecimal anew = xx.plus();
            BigInteger dfk = BigInteger.ONE;
            final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps+5);
            int k = 1;
            BigInteger df2k = dfk;
            BigDecimal a2 = xx;
            while (true) {
                final int k2 = 2 * k;
                // Here df2k accumulates (2k)!! because it is multiplied by 2k, unlike the other
                // branch, which uses k!.
                dfk = dfk.multiply(new BigInteger("" + (k2 - 1)));
                df2k = df2k.multiply(new BigInteger("" + k2));
                a2 = a2.multiply(xxSq);
                final BigDecimal a = a2.multiply(new BigDecimal(dfk))
                    .divide(new BigDecimal(df2k.multiply(new BigInteger("" + (k2 + 1)))), mc);
                anew = anew.add(a);
                if (a.abs().compareTo(epsilon) < 0) {
                    /* requested accuracy reached.*/
                    return anew.setScale(dps, BigDecimal.ROUND_HALF_UP);
                }
                k++;
            }
        }
    }

    /**
     * returns the arc tangent in RAD.
     *
     * @param xx the argument to take the arc tangent of
     * @param dps decimal places
     */
    public static BigDecimal atan(BigDecimal xx, final int dps) {
        if (xx.compareTo(BigDecimal.ZERO) < 0) {
            return atan(xx.negate(), dps).negate();
        } else if (xx.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else if (xx.compareTo(new BigDecimal("0.7")) > 0 && xx.compareTo(new BigDecimal("3")) < 0) {
            /* atan(x) = 2 * atan((sqrt(1 + x^2) - 1) / x) */
            final MathContext mc = new MathContext(dps + 10);
            return atan(hypot(BigDecimal.ONE, xx, dps + 10).subtract(BigDecimal.ONE).divide(xx, mc), dps + 10)
                .multiply(TWO).setScale(dps, BigDecimal.ROUND_HALF_UP);
        } else if (xx.compareTo(new BigDecimal("0.7")) <= 0) {

            /* taylor series for arctan x = x-(x^3/3)+(x^5/5)-(x^7/7)+.....*/

            final BigDecimal q1 = xx.multiply(xx).negate();
            BigDecimal sum = xx.plus();
            final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
            final MathContext mc = new MathContext(dps + 10);

            int n = 1;
            while (true) {
                // xx is reused as the running power, holding (-1)^n x^(2n+1) after each step.
                xx = xx.multiply(q1);
                final BigDecimal nn = new BigDecimal(n * 2 + 1);
                final BigDecimal qn = xx.divide(nn, mc);
                sum = sum.add(qn);
                if (qn.abs().compareTo(epsilon) < 0) {
                    return sum.setScale(dps, BigDecimal.ROUND_HALF_UP);
                }
                n++;
            }

        } else {
            /* for x >= 3: atan(x) = pi/2 + (-1/x) - (-1/x)^3/3 + (-1/x)^5/5 - ... */
            final MathContext mc = new MathContext(dps + 10);
            BigDecimal sum = computePi(dps + 10).divide(TWO, mc);
            BigDecimal term = BigDecimal.ONE.negate().divide(xx, mc);
            final BigDecimal q = term.multiply(term).negate();
            final BigDecimal epsilon = BigDecimal.ONE.movePointLeft(dps + 5);
            int n = 0;
            while (true) {
                final BigDecimal qn = term.divide(new BigDecimal(n * 2 + 1), mc);
                sum = sum.add(qn);
                if (qn.abs().compareTo(epsilon) < 0) {
                    return sum.setScale(dps, BigDecimal.ROUND_HALF_UP);
                }
                term = term.multiply(q);
                n++;
            }
        }
    }

    /** Convert the BigDecimal to a string and replace the decimal
     * separator with the configured one if necessary.
     * @param number the BigDecimal
     * @return the string with the configured decimal separator
     */
    public static String toPlainText(BigDecimal number) {
        final String s = number.toPlainString();
        // The configured separator is applied only on output; parse reverses it on input.
        if (decimalSeparator == '.') {
            return s;
        }
        return s.replace('.', decimalSeparator);
    }
}
