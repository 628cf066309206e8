package com.ralreza.license;

import com.ralreza.server.XmlServer;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContainerDetector;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.vdurmont.semver4j.Semver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class is the implementation of the {@link LicenseManager}
 */
public final class LicenseManagerImpl implements LicenseManager {

    public static void main(String[] args) {
        System.out.println("hello");
    }

    /** maximum length of the product file in bytes */
    private static final int PRODUCT_FILE_MAX_LENGTH = 30;

    /** system logger instance */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * PEM encoded certificate used to verify the license signature.
     */
    private static final byte[] licenseCertificate = new byte[] { '-', '-', '-', '-', '-', 'B', 'E', 'G', 'I', 'N', ' ',
            'C', 'E', 'R', 'T', 'I', 'F', 'I', 'C', 'A', 'T', 'E', '-', '-', '-', '-', '-', '\n', 'M', 'I', 'I', 'C',
            'p', 'j', 'C', 'C', 'A', 'm', 'S', 'g', 'A', 'w', 'I', 'B', 'A', 'g', 'I', 'E', 'X', '5', '0', 'G', 'y',
            'j', 'A', 'L', 'B', 'g', 'c', 'q', 'h', 'k', 'j', 'O', 'O', 'A', 'Q', 'D', 'B', 'Q', 'A', 'w', 'J', 'D',
            'E', 'L', 'M', 'A', 'k', 'G', 'A', '1', 'U', 'E', 'B', 'h', 'M', 'C', 'V', 'V', 'M', 'x', 'F', 'T', 'A',
            'T', 'B', 'g', 'N', 'V', 'B', 'A', 'o', 'T', '\n', 'D', 'E', 'Z', 'v', 'c', 'n', 'V', 't', 'U', '3', 'l',
            'z', 'd', 'G', 'V', 't', 'c', 'z', 'A', 'g', 'F', 'w', '0', 'x', 'M', 'z', 'A', '1', 'M', 'j', 'k', 'y',
            'M', 'T', 'M', '2', 'M', 'z', 'J', 'a', 'G', 'A', '8', 'y', 'M', 'T', 'E', 'z', 'M', 'D', 'U', 'w', 'N',
            'T', 'I', 'x', 'M', 'z', 'Y', 'z', 'M', 'l', 'o', 'w', 'J', 'D', 'E', 'L', 'M', 'A', 'k', 'G', 'A', '1',
            'U', 'E', '\n', 'B', 'h', 'M', 'C', 'V', 'V', 'M', 'x', 'F', 'T', 'A', 'T', 'B', 'g', 'N', 'V', 'B', 'A',
            'o', 'T', 'D', 'E', 'Z', 'v', 'c', 'n', 'V', 't', 'U', '3', 'l', 'z', 'd', 'G', 'V', 't', 'c', 'z', 'C',
            'C', 'A', 'b', 'c', 'w', 'g', 'g', 'E', 's', 'B', 'g', 'c', 'q', 'h', 'k', 'j', 'O', 'O', 'A', 'Q', 'B',
            'M', 'I', 'I', 'B', 'H', 'w', 'K', 'B', 'g', 'Q', 'D', '9', 'f', '1', 'O', 'B', '\n', 'H', 'X', 'U', 'S',
            'K', 'V', 'L', 'f', 'S', 'p', 'w', 'u', '7', 'O', 'T', 'n', '9', 'h', 'G', '3', 'U', 'j', 'z', 'v', 'R',
            'A', 'D', 'D', 'H', 'j', '+', 'A', 't', 'l', 'E', 'm', 'a', 'U', 'V', 'd', 'Q', 'C', 'J', 'R', '+', '1',
            'k', '9', 'j', 'V', 'j', '6', 'v', '8', 'X', '1', 'u', 'j', 'D', '2', 'y', '5', 't', 'V', 'b', 'N', 'e',
            'B', 'O', '4', 'A', 'd', 'N', 'G', '/', 'y', '\n', 'Z', 'm', 'C', '3', 'a', '5', 'l', 'Q', 'p', 'a', 'S',
            'f', 'n', '+', 'g', 'E', 'e', 'x', 'A', 'i', 'w', 'k', '+', '7', 'q', 'd', 'f', '+', 't', '8', 'Y', 'b',
            '+', 'D', 't', 'X', '5', '8', 'a', 'o', 'p', 'h', 'U', 'P', 'B', 'P', 'u', 'D', '9', 't', 'P', 'F', 'H',
            's', 'M', 'C', 'N', 'V', 'Q', 'T', 'W', 'h', 'a', 'R', 'M', 'v', 'Z', '1', '8', '6', '4', 'r', 'Y', 'd',
            'c', 'q', '\n', '7', '/', 'I', 'i', 'A', 'x', 'm', 'd', '0', 'U', 'g', 'B', 'x', 'w', 'I', 'V', 'A', 'J',
            'd', 'g', 'U', 'I', '8', 'V', 'I', 'w', 'v', 'M', 's', 'p', 'K', '5', 'g', 'q', 'L', 'r', 'h', 'A', 'v',
            'w', 'W', 'B', 'z', '1', 'A', 'o', 'G', 'B', 'A', 'P', 'f', 'h', 'o', 'I', 'X', 'W', 'm', 'z', '3', 'e',
            'y', '7', 'y', 'r', 'X', 'D', 'a', '4', 'V', '7', 'l', '5', 'l', 'K', '+', '7', '\n', '+', 'j', 'r', 'q',
            'g', 'v', 'l', 'X', 'T', 'A', 's', '9', 'B', '4', 'J', 'n', 'U', 'V', 'l', 'X', 'j', 'r', 'r', 'U', 'W',
            'U', '/', 'm', 'c', 'Q', 'c', 'Q', 'g', 'Y', 'C', '0', 'S', 'R', 'Z', 'x', 'I', '+', 'h', 'M', 'K', 'B',
            'Y', 'T', 't', '8', '8', 'J', 'M', 'o', 'z', 'I', 'p', 'u', 'E', '8', 'F', 'n', 'q', 'L', 'V', 'H', 'y',
            'N', 'K', 'O', 'C', 'j', 'r', 'h', '4', 'r', '\n', 's', '6', 'Z', '1', 'k', 'W', '6', 'j', 'f', 'w', 'v',
            '6', 'I', 'T', 'V', 'i', '8', 'f', 't', 'i', 'e', 'g', 'E', 'k', 'O', '8', 'y', 'k', '8', 'b', '6', 'o',
            'U', 'Z', 'C', 'J', 'q', 'I', 'P', 'f', '4', 'V', 'r', 'l', 'n', 'w', 'a', 'S', 'i', '2', 'Z', 'e', 'g',
            'H', 't', 'V', 'J', 'W', 'Q', 'B', 'T', 'D', 'v', '+', 'z', '0', 'k', 'q', 'A', '4', 'G', 'E', 'A', 'A',
            'K', 'B', '\n', 'g', 'H', 'B', 'X', 'S', 'Z', 'L', '0', 'F', 'F', 'w', 'b', 'w', 'D', 'T', '6', '4', 'V',
            'B', 'R', 'v', 'Y', 'a', 'i', 'p', 'C', 'h', 'e', 'b', 'u', 'Y', 'p', 'q', 'X', 'x', '0', 'M', 'G', 'w',
            'a', 'c', 'z', 'V', 'c', 'h', 'h', 'I', 'B', 'I', 'C', 'K', 'H', 'O', 'm', '9', 'B', 'p', 'P', 'M', 'L',
            'K', 't', 'x', 'w', 'c', 'r', 'K', 'G', 'P', 'k', 'l', 'q', 'o', 'm', 't', '1', '\n', 'a', 'X', 'b', '5',
            'y', 'b', 'L', 'I', 'd', 'C', 'I', 'R', '8', 'V', 'b', 'v', '+', 'S', 'v', 'G', 'D', 'I', 'P', '0', 'P',
            'a', 'M', 'n', 'X', 'Y', '5', 'a', 'n', '8', 'z', 'R', '8', '2', '5', 'q', 'O', 'z', 'N', 'r', 'o', 'J',
            'y', 'V', '3', 'H', 'i', 'J', 'c', 'C', 'N', 'l', 'Y', 'T', 'y', 't', '8', '2', 'f', '+', 'k', 'v', 'R',
            'U', 'z', 'X', 'I', 'H', 'i', '4', 'y', 'N', '\n', 'P', 'G', 's', '4', 's', 'V', 'u', 'X', 'o', 'D', 'p',
            'I', '5', 'c', 'U', 'h', 'R', '0', 'G', '6', 'o', 'y', 'E', 'w', 'H', 'z', 'A', 'd', 'B', 'g', 'N', 'V',
            'H', 'Q', '4', 'E', 'F', 'g', 'Q', 'U', '3', '+', 'q', 'P', 'N', 'x', 'x', 'j', 'h', 'A', 'y', 'v', 'T',
            'K', 'x', 'd', 'k', 'd', 'f', '4', '2', 'O', 't', '1', 'M', 'R', 'c', 'w', 'C', 'w', 'Y', 'H', 'K', 'o',
            'Z', 'I', '\n', 'z', 'j', 'g', 'E', 'A', 'w', 'U', 'A', 'A', 'y', '8', 'A', 'M', 'C', 'w', 'C', 'F', 'H',
            'n', 'k', 'I', '1', '7', 'D', 'A', 'S', 'F', 't', 'Z', 'C', 'A', 'G', 'z', 's', 'G', 'E', 'D', 'z', 'x',
            'z', 'T', 'S', 'a', 'v', 'A', 'h', 'R', 'f', '3', 'k', 't', '5', '2', 'A', '4', 'N', 'E', 'J', 'K', '1',
            'g', 'b', 'S', '6', 'K', '2', 'z', '6', 'E', 'm', '0', 'N', 'j', 'Q', '=', '=', '\n', '-', '-', '-', '-',
            '-', 'E', 'N', 'D', ' ', 'C', 'E', 'R', 'T', 'I', 'F', 'I', 'C', 'A', 'T', 'E', '-', '-', '-', '-', '-',
            '\n' };

    /** the actual name of the license file */
    private static final String LICENSE_FILE_NAME = "license.xml";
    /** the actual name of the product file */
    public static final String PRODUCT_FILE_NAME = "product.txt";
    /** The default max memory amount in bytes */
    private static final long DEFAULT_MAX_MEMORY = BinaryDataUnit.GIGABYTES.toBytes(64);
    
    /**
     * The signature ids of revoked licenses
     */
    private static final Set<String> REVOKED_SIGNATURE_IDS = new HashSet<>(Arrays.asList("5feb447c6f49e82cbfdddddd77441b758c78df1f",
            "6023399f45c6f4983b4c61b744075f82f4f63b1b", "f5c432121cf235b692120cb9ab5ffaeaa96c42c9", "08d57fb72aba1307a664786b731436e8eafe07f6",
            "8204bee8e685bd98cd6b62f0db3b721441ded801", "fe1f116130a79b7c2831ae7b7339f6d86cb3176c", "33ddc4b2bc2473ac3c6d14f2b544d154ff4c3e0d",
            "7c7ed45e505effb635438ab6ef0155ac5b94c41f", "81aa44d337e29f740639367ea913b13bd28bf766", "aa0dc28890ca7d2e357fd3d832b9d52bf560ef8e",
            "473afdcc202c67384379a8d6a1988973926fc71b", "3d6dd962b2e4020128aba4e1b9371c0200eabf57", "3373158814e3817e56cfa1b985c3b2bc48fd1859",
            "73972eb9226c35a9f914847950354fe9da1dc985", "7f6e00121571323ef99d680d780c137cc441e51e", "e6923158c6f11205d489332b1dbc295ac9a33a9e",
            "c7303be6b0768c4eedc220c9b49cc62d12b1aba7", "9542ae732f0ac03d82849f86d769dece2a3a789d", "786284f92df4db4a3c1370be1a5c434949379381",
            "ef2afc438f79d4ed336a8c6281fb2d6804b48c5d", "79b44fcda4055e3790420b79c0d86404b398ab8e", "14f97036ed19e641708f1407b28821bbcf387064",
            "3099b4741b616b133178ec707812de916872c6c4", "94f78b1fdae257904a7e5e4ffa47c48933fe6f8b", "f5940366721d017f6267dbd16e16451b6b7278f3",
            "b555864399ef15ae4028114e459d101e53b754c4", "3dea401c5231a328c82a31fa15e38e01a905dfec", "00cfc709410ffc66a8b749887762d59b263cb8e4",
            "25e8d98926519801aa89a9e13d6b8a65d3e0947e", "45de19e4731fa4b0662b4246dc440516f008820a", "224418e1d1b29fba3831b8df3d6941dd6e752fff",
            "f2b7356fcaffccb5507bd8849e26f6edf2f4b020", "0277afa6792c222b06feb48d6450c93edec6cd0f", "084d269650d8fc9a9eeb5273f86935399675dbde",
            "6546ecd50d61db8ae2dd6e365f659615a8779a4d", "880c988182ecef348d9baa9501979c857cf186dd", "8e0180c65c80336f086fb7ac8d2f4512309387e3",
            "db60ada823c7956f2c77058e748d6fa3611247eb", "7a900bd1a8cf6df3668f100174f65fa54f3cd95e", "86e8eacd167c79645bf50c1da890e7bd3f30499a",
            "ac4a9eaa6cf7854301672c85863950ae27128594", "fdd831608deb610b7cecb5706d336a597b65d20b", "48a2f548f18ee1f1c8c35781582a5c17bd82d9f3",
            "392b2b2774d391351de359f4a589c93010366a51", "b146f4faa2697ad2b576022311697885fd3ff488", "b2b1e6f160b3c200d53e47f0164a1fa68e2bb3d1",
            "2c8314cbc18e6bc79e032a07901292d140100596", "7b6bf1aad4e8af8b8baadc67fd213e34609abb33", "4cd78e9882f72708759861d0f799885ac2641ca0",
            "dfb88e7fc01398d74a58e25e8016fbf63cc9e8a7", "9557436af35e18fde50a521d150f217c4a91d992", "2485313c6c6c34e62c07ab99905b6488b3f28bb5",
            "c9051604d6ce458823343d9633403febab0501f7", "46a892f2015bae641c5b423c152b23f562070580", "b1c48d4e4e2f00cf21eefb9f80d20c97ff046358",
            "0f709004097bf8b649a86d77ddba26b0ad023e2a", "cdce45d369d9c75f01c5ced2531af49b72dc6137", "2579c97626f244e6d19467eb7d6c5a3a0af860f4",
            "3eae356ad62b504a9016a1b3d3d854de4a6759b6", "99dba2b1ad8dc568d84f27476c72906dc09be216", "c8176446f0079d5802aa22172210734d7dca521c",
            "f122760dde61f897673b43078009b4efe91eb89e", "28d757d961f11f6bb8693ba698def1a20fe1ff1f", "578757ebb0737fa602cc9c1ddf2d504113d907b7",
            "4e35e09d77738831ec1b56f23423353335a196b8", "7029ebdda46a1de51a6825c6c904bb8cffdc95d1", "777c6565431a47774d46af4d4022dfed493801e3",
            "ea476888a8158d7c9a005c2a353bcd572e4a11ed", "c2e2219e3268b07e94dd9d33f473aefb7ef3bc9a", "2a0525c094d648cf3d9eed02dc6303b05e41fdb8",
            "74b1c2e3364cc7dde01398bab8671e4abf6d5d4c", "13d48ff18b737cc1810485224369a199c2cb265c", "1739b57fae604e069c2e6afe51e09105dfd5a9a5",
            "c4645ca9ef188a3a05c30726721f906ef589cf8b", "f85291711be752150a28b7fb961b45cf70432a07", "b99e60b69a62ca0d8dfa7358cba20ffbf49b5cdb",
            "6f288724d3b7de7d28273246e6518f6140b1681d", "fb12f26a2e1dd185a05894b2ec2326bd8eb71969", "bc904f6c867077f5fd34fe363abadc0d865512af",
            "f7f170cec1feb2eb73c4874ba79cc49d05f69ad4", "0d852809e12f880ab24ee37b82c8c7440d9e259c", "59b9e6468a1e34ffe8a268c7dc099d2ef3c8bd75",
            "816cd82faf17234f768ae368e83200e7e3352693", "4e1802c6ee5673542af8e8a07a0aadaba2ab41fc", "caae2e3ffccdd8d4312ebc53f17a9a4b17db85f1",
            "ff0d676459e1b23bce96fbd10f9471d92556994d", "5b26c46e2d52fed1c21b493ee31ec7aae2dd8d54", "0d532d6512f9c30da022fda9a5626738a8dfba30",
            "323be584194bf84928a699f07d299b7d953dd0f0", "ba63824fea2d16451996ff4fa8d281f481d8f8e0", "86df5c75d40cf95ce5bbbc236d23af40c039c47f",
            "f855d704737f8982230a70e7904f0aed12bad387", "17a0a84e831098220dc7411fb12e8f4194f6f366", "9ef806adb0677ede92cd37cbcab1625ad81e1b9b",
            "fbab324cade5737897b61717a409f95e537c4a72", "3e4136cbefbdf780af61ba385691dd66468bb075", "d4a9d2c8be9c5c2d56d55cc1d3032291c8b8b833",
            "8e679b069b40ca618a514c5a61d43ebe2003789c", "0294d6622f135e801ec5c7d4bc84c3d66593aebd", "c2324e5a9cc039b85221de43d7c611752339bea1",
            "284b9fc9630ac4b0c146c996d0553ce7f5158f2b", "17998bc438fbe297acbd8b1b8a4de9f7a35dee75", "3133bef71c7ecbf9ea77c0ecbe06ec435265e125",
            "21cb9a1a3a58a12a0611a496e1dd4ad84d5657c5", "ece4ea05cd5eaa87a757576ead38149feaf9db3f", "9019fb4536826defa36e07e34101149d21fc3185",
            "64b99bba5104aa1a04350f0d28166f86cec1a31a", "d13ba15f6ffb3b08489b18626ec6264d2d9d8605", "d8178d77dbc2701e2e3fa035eb4a3c0ad2f3dbbe",
            "2e333a1eb6cdcc42f97765e3babf30f3ea264e0c", "922b17bafb2349025cdafd77b5c85393b0571f7e", "07929d29d10744716d845a5332fab7379bb2b738",
            "5762e215b306e84b0844950ffee3a4c3b7d0a187", "2e9b0880cf36c7bd5ee98f1cdb335b20e6155031", "012e0a86ff4b5c42701528748b598cd00e5633e1",
            "baf6b7d76cbd3efcc873c16678cbffda297819a4", "1ab9980c19b10958214c6bc4f33e5ee23e9fbf0e", "7d94938c9909d8bb405a7acfbc9ce545dc0e9ae8",
            "adaec4439c9da6bc8744278a6e38b5f34d2fcb0c", "aff98257e4d58f97907ed4e2c29ab59d91d3499b", "7e80f504c378e4c7bdd25de29f8c2178891b269b",
            "7ce0a9ee8437c633a8111d2fee1f971e82fdb801", "eb46271ae7336db7daef3b566e0bfaafc9c20069", "25842288c98cb5a8dd19d86fef30216183ea1956",
            "46473347aeb73c9776bfd9890274c90905dafaca", "88a716ecde9cb3706d5e6a01f3ea80fe130ac097", "acdbc358c714a4fbd473f45c87c4c8fd5089895f",
            "3a89f4885716e08de595ce5ab74d80839603517f", "d2434cb7c199a58181b2581ce34f482e09d3b392", "23e2ba92a8ea004560c34c5e4a42d39c1e2856f9",
            "47e6c0e1b0979c5cb4f7e628f0c2074eb710eec1", "66820e8509c9010595a8a05ad4d2ac491ad27dbb", "d3e29ddd8f7142b913b8acd836d208c8e03fd1db",
            "f5118e7aca3ddfa6fa63099125fdad8743d7d3e4", "2112a5ddba00110d83c49b928d9dd8b27e187474", "f6e2b41689d66e4ac636f40c9c16ac9a44a78b52",
            "6b0560f21bd8c2967ee0c9d87b80a8061ac5c67d", "8f4f9ba711022142c5e3666da1c202f2bb197233", "e7141bc446116a50b10352da6f84433c56658f5e",
            "c963a0651db6c40d7bac5f9a629fd6c247029926", "58757f4aa39652c6efb7b2a0b12db0590da41baa", "c61f98135c5449ebcadb849e1fcf74044808cff0",
            "057bef97eb2d28e2688b3d0d9764e2088e8595d4", "e38216b99144b80824d31c5ce6641969f4eb54ba", "a3c442ce9ce84cf5d021eca7036d4acc5ee3ff9e",
            "2a4e6928b0a6cb22b0a83d560e4298c1fd590b9e", "20832238b59b28f7d18a0e4e473d7a2d97a0340e", "509bdf0a33cb7df8b5effd6f212e2ee2f457e3c4",
            "9aa21e61d882972f593e0e7f130e8e7a039e8424", "2dbc70558e89dba18a49c1ede1e21228898acee1", "901591a160cad86d1835dc1769dea0f3b9efeb8e",
            "0fb41995c33f7b50a2be5774486116226796a648", "cee83d20ef1c962faa79dbd19b1c94112dee4f6d", "67daf0929cf0510b65f72907ee60ab74890d4999",
            "a77777fd94f1792e7a0f3d98002b60ea816cff68", "439e516960ce39dd65c789200016ec4da440be7f", "1b5c9661b5a147911a5339dfff26caacbd7af406",
            "ee2812dee8480822969911f7e8b352985324b3a9", "ec014a47b4c6b8a047c7a913179f4e2eb33a9742", "24e106708a88bb1b89dbf40f8376f0d1a6a57774",
            "4860a221ab32c8667e960e92e273d40b99dcbd98", "bac7be1042b574510fd2937212dfd2acad5e7650", "30d58522da8ccdabdbccb2a8ebf2e0183e0da6e2",
            "fda53f5a2ad3f4ae1f27572af670b645861ff8be", "bfac197540ea938912f9426dd358ea86ba0b5a6b", "c7e2c1adb674780eb541aa7824ef8998c46b516e",
            "fb6aa966bd51903b5171d0d744a91cfa164d8e82", "90baa7ebc15d802d6d53ad607f942c03128729bc", "1d1508106c1d3bb06018e9e4768897bcaad08a6d",
            "2dfe5f36379959fe0c6b435e1aa27c9863d89a9c", "15a9b07a6b84613057fa657a37f980a6148f68f1", "0e54b20964bb1d057b65f653a277c04cde79ee09",
            "98c0ffe475cd03dc62255546626b051a221fb8d3", "bae40365cff38a9a2fb95e96dbd24838a1cdf5b6", "ddd4e38616298fa98447a6c105217d6c235a882a",
            "0de1879bcb456d380cae9f07afc9d4a8d58dcf8c", "240ad3a6206db207ba61d128bb24e073509603f9", "2f58a20b667cd2fa6ae633cffdf916bf8aa471b0",
            "3e117a5698871ceb9bdda0487c655315453332dd", "6381d3999a3921b10269aeffa195846ad07e39c8", "6a6a9b7de1aee0b75bda1be970f0166fbaa3231d",
            "621b39718a7f37a1f205c549f091667f1c3df6de", "62ffea54ad0d6a98332df254a607c3df6abcf020", "3850014c80425b35b5ed4e5f3c0b7c18860c0a51",
            "b64525a385cb74acfff41292bffe113f93416cf1", "4a389165353ee524d654702f8967d47b3e8a8123", "6de506b2018943425c1a27d46aad60f6cadde96f",
            "00b0439f39b1eb0eaa8c1fbc6ec9a5c1460c257e", "a1d2bbf83010cf08a49e12ec61737387677b128b", "a8c7464f0ce8c37874dff7cfc98a99fd9d09c4a5",
            "707c3dda6cd6943252df58d79a766628f984948c", "6afd47c01f04bdd3bf6c1902c06ffb0f87bb26c9", "7b8847685ff578a7ecccb89436ce3aae11b7e44c",
            "dfe2ee868663ed8ad877f32161b912fb0c7e84ba", "e90ce55f72c5115599d9e5538fade92aa0c08070", "28d5e8866a2fafd2f6ba2bcdce2700b602df8482",
            "531025b00eeb4ee93c32accfc0998ff7e0bcb1f5", "64772465b5344c1c0308ef59ba4231c1ec2c6e92", "a3c1dc4192d38ef4ac660730b267e9f9699f78d9",
            "db37c58fdf7f75a1584a58fcb9521d8edd6ad08f", "3e829917be0e509a134e8439a155c44b31cd2ac4", "90ce4adf5f1f5a8a5de8109208094fed7afc1bb5",
            "204528f2525620782319d42146caf885c90b1721", "dc53da8e8980e2f7f49d7644fcc46c9382d76c0f"));


    private static final String[] CGROUP_MEMORY_LIMIT_PATHS = {"/sys/fs/cgroup/memory/memory.max", "/sys/fs/cgroup/memory.max"};

    /** the file where the license is held */
    private final File licenseFile;
    /** set of {@link Locale}s the license grants access to */
    private final Set<Locale> locales = new LinkedHashSet<Locale>();

    /** the current license */
    private License license;
    /**
     * maximum number of connections granted by the license, -1 for unlimited.
     */
    private int maxConnections;
    /**
     * the date of the last license signature check. This allows to validate the license once a day, but not more often.
     */
    private Date lastCheckDate;
    /**
     * the exception thrown by the last license check. Holding it is needed to allow repeating the same exception for every license check
     * attempt.
     */
    private LicenseException lastCheckException;
    /** registered listeners */
    private final List<LicenseEvent> listeners;

    /**
     * Package-private constructor; loads the license file if present.
     */
    LicenseManagerImpl() {
        // The license path is fixed as <base directory>/config/license.xml, and the backup written
        // during import sits next to it, so both depend on the same base directory.
        licenseFile = new File(XmlServer.getBaseDirectory() + File.separator + "config" + File.separator + LICENSE_FILE_NAME);
        // The default license is installed before loading, so the manager always holds a License
        // even when the file is missing or unreadable; maxConnections then keeps its initial value
        // of 0.
        license = createDefaultLicense();
        try {
            loadLicense(licenseFile);
        } catch (LicenseException e) {
            // the default license stays in use
        }

        listeners = new ArrayList<LicenseEvent>();
    }

    /**
     * Loads a license file to produce a {@link License} object.
     * 
     * @param file file the file to be loaded
     * @throws LicenseException the {@link LicenseException} is thrown whenever the license cannot be loaded
     */
    public final void loadLicense(final File file) throws LicenseException {
        // Clearing the cached check date and exception here means the next validate call performs
        // a full check against the newly loaded license instead of reusing a result from the old
        // one.
        LicenseParser parser = new LicenseParser();
        lastCheckException = null;
        lastCheckDate = null;
        if (file.exists()) {
            try {
                try {
                    License activeLicense = parser.parseLicense(new BufferedInputStream(new FileInputStream(file)));
                    if (activeLicense == null) {
                        throw new LicenseException(ResourceBundleWrapper.LOGGING.getString(
                                "LICENSE_FAILED_TO_LOAD_LICENSE"));
                    }
                    // The field is assigned before the feature lookups below because
                    // supportsFeature and getFeatureValue read this.license. If parsing throws,
                    // the previously held license stays in place.
                    license = activeLicense;
                } catch (LicenseException lex) {
                    throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FAILED_TO_LOAD_LICENSE"), (Exception) lex
                            .getCause());
                }

                // -1 stands for unlimited connections. A value other than "unlimited" must parse
                // as an int; otherwise Integer.parseInt throws NumberFormatException, which is not
                // a LicenseException and so is not caught here or in the constructor.
                int cpus = -1;
                if (supportsFeature(Feature.MAX_CONNECTIONS)) {
                    String strCpus = getFeatureValue(Feature.MAX_CONNECTIONS);
                    if ("unlimited".equalsIgnoreCase(strCpus)) {
                        cpus = -1;
                    } else {
                        cpus = Integer.parseInt(strCpus);
                    }
                }
                maxConnections = cpus;

                // add localized messages if it is the case
                if (supportsFeature(Feature.LOCALIZATION)) {
                    // Locales are rebuilt only when the license grants localization. Entries the
                    // registry does not support are logged and left out rather than failing the
                    // load.
                    locales.clear();
                    Set<Map.Entry<String, Locale>> localeEntrySet =
                            LocaleRegistry.parseLocaleMap(getFeatureValue(Feature.LOCALIZATION)).entrySet();

                    LocaleRegistry registry = LocaleRegistry.getInstance();
                    for (Map.Entry<String, Locale> entry : localeEntrySet) {
                        Locale locale = entry.getValue();
                        if (registry.supports(locale)) {
                            locales.add(locale);
                        } else {
                            logger.warning("LICENSE_UNSUPPORTED_LOCALE", new Object[] {locale.getDisplayName(LocaleRegistry.ROOT_LOCALE),
                                    locale.toLanguageTag()});
                        }
                    }
                }

                // The load is logged only after the features have been applied, so this message is
                // never emitted for a license whose connection value failed to parse.
                logger.info("LICENSE_LOADED_SUCCESSFULLY", new Object[] {license.getLicensee(), license.getExpirationDate(), license.getProduct(),
                        license.getVersion(), license.getIssuer(), license.getId(), license.getIdType(), license.getPlatform(),
                        Integer.toString(license.getCpus()), license.getSerialNumber(), formatFeatures(license.getFeatures())});
            } catch (FileNotFoundException ex) {
                logger.warning("LICENSE_FAILED_TO_FIND_LICENSE_FILE", ex);
                throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FAILED_TO_FIND_LICENSE_FILE"), ex);
            }
        } else {
            logger.warning("LICENSE_FAILED_TO_FIND_LICENSE_FILE");
            throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FAILED_TO_FIND_LICENSE_FILE"));
        }
    }

    /**
     * Loads and returns the current product file contents.
     * 
     * @return the current product
     */
    private final Product loadProduct() {
        Product product = null;
        File productFile = new File(XmlServer.getBaseDirectory() + File.separator + "config" + File.separator + PRODUCT_FILE_NAME);
        // A directory of that name, or a missing file, yields the default product.
        if (productFile.exists() && !productFile.isDirectory()) {
            try {
                byte[] data = FileUtils2.readBytes(productFile);
                // The length limit is strict, so the file may hold at most 29 bytes. Anything
                // longer, any read error, or a name that Product.getByName does not resolve all
                // fall back to Product.SENTRY.
                if (data.length < PRODUCT_FILE_MAX_LENGTH) {
                    product = Product.getByName(StringUtils.newStringUtf8(data).trim());
                }
            } catch (IOException e) {
                // just return the default product
            }
        }
        if (product == null) {
            product = Product.SENTRY;
        }

        return product;
    }

    @Override
    public final String getPlatform() {
        return license != null ? license.getVersion() : null;
    }

    @Override
    public final License getLicense() {
        return license;
    }

    @Override
    public final String getFeatureValue(final Feature feature) {
        // Returns null both when no license is held and when the feature is absent from the
        // license's feature map.
        return license != null ? license.getFeatures().get(feature) : null;
    }

    @Override
    public final Product getProduct() {
        return license != null ? license.getProduct() : null;
    }

    @Override
    public final void validate() throws LicenseException {
        // The full check runs at most once per 24 hours. For example, a check at 09:00 is repeated
        // no earlier than 09:00 the next day, and calls in between only replay the cached outcome.
        // A null date forces an immediate check.
        if ((lastCheckDate == null) || ((System.currentTimeMillis() - lastCheckDate.getTime()) >= TimeUnit.DAYS.toMillis(1))) {
            try {
                // This fails whenever the file has been removed since loading, even though a
                // parsed license is still held in memory.
                if (!licenseFile.exists() || license == null) {
                    throw new LicenseNotFoundException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FILE_NOT_FOUND"));
                }

                // The signature is verified against the file on disk, not against the in-memory
                // License. A file edited after loading is therefore caught here.
                verifySignature(licenseFile);

                Date currentDate = new Date();
                Date expirationDate = license.getExpirationDate();
                // A missing expiration date is treated as expired. This test must come before
                // isValidOn, which dereferences the date.
                if ((expirationDate == null) || license.getExpirationDate().before(currentDate)) {
                    throw new LicenseExpiredException(ResourceBundleWrapper.LOGGING.getString("LICENSE_EXPIRED",
                            license.getExpirationDate()));
                }

                // This branch is reached only for a license that has not yet expired, so the
                // warning goes out during the final two weeks and, because of the daily throttle,
                // at most once per check cycle.
                if (isValidOn(expirationDate)) {
                    sendExpirationWarning(expirationDate);
                }

                // The checks run in this order, and the first one that throws stops the rest. The
                // exception it raises is the one cached for replay.
                checkSystemId();
                checkPlatform();
                checkFirmwareVersion();
                checkCores();
                checkMaxMemory();
                checkRevocation();
            } catch (LicenseException ex) {
                logger.warning("LICENSE_CHECK_FAILED", ex);
                lastCheckException = ex;
                throw ex;
            } finally {
                // The date is stamped on both success and failure. A failing license is therefore
                // re-verified only once a day, and the cached exception is rethrown on every call
                // in between.
                lastCheckDate = new Date();
            }
        } else {
            // issue the same license exception the last time the check took place.
            if (lastCheckException != null) {
                throw lastCheckException;
            }
        }
    }

    /**
     * Called whenever the expired date is within the date range when a warning will be issued, this method will log and email the warning.
     */
    private void sendExpirationWarning(final Date expirationDate) {
        logger.info("LICENSE_EXPIRES_SOON", expirationDate);
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        // The email is only queued when an SMTP server is configured. The log entry above is
        // written regardless.
        if (!StringUtils.isEmpty((CharSequence) policy.getSmtpServer())) {
            AlertDispatcher.getInstance().send(new EmailAlert(policy.getAlertsEmail(), ResourceBundleWrapper.LOGGING
                    .getString("LICENSE_EXPIRATION_SUBJECT"), ResourceBundleWrapper.LOGGING.getString("LICENSE_EXPIRATION_EMAIL",
                    new Object[] {SystemUtil.getSystemName(), expirationDate}), Collections.emptyList()));
        }
    }

    /**
     * Compute whether the supplied {@link Date} falls within the last 2 weeks before expiry.
     * 
     * @param expirationDate The expiration date
     * @return true if the expiration date is within the last two weeks from expiration
     */
    @Override
    public boolean isValidOn(final Date expirationDate) {
        // The expiration instant is converted to a calendar date in the JVM's default zone, so the
        // threshold can shift by a day between zones.
        LocalDate ldt = expirationDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        ldt = ldt.minusWeeks(2);
        // The comparison is strict. For example, with an expiry on the 15th the threshold is the
        // 1st: true from the 2nd onward, false on the 1st itself.
        return LocalDate.now().isAfter(ldt);
    }

    /**
     * This method verifies that the digital signature in the file passed as a parameter is compliant with the public certificate stored in
     * the {@link #licenseCertificate}.
     * 
     * @param licenseFile the digitally signed the license file to inspect
     *
     * @throws InvalidSignatureException the file passed in is not digitally signed with the same key or it is not digitally signed
     *         correctly
     */
    public static final void verifySignature(final File licenseFile) throws InvalidSignatureException {
        try {
            logger.info("LICENSE_VERIFY_SIGNATURE");
            Map<String, String> namespaces = new HashMap<>(2);
            // This prefix binds the XPath "/license/ns1:Signature" below to the XML-DSig
            // namespace. Both must change together.
            namespaces.put("ns1", "http://www.w3.org/2000/09/xmldsig#");

            // parse the digital certificate
            X509Certificate certificate = CertificateUtils.parseCertificateBytes(licenseCertificate);
            // VerificationRequest to verify the signature using the digital certificate
            VerificationPolicy vp = new VerificationPolicy();
            // Only the certificate embedded in this class is offered for verification, so a
            // signature made with any other key fails.
            vp.setCertificateSource(CertificateSource.INTERNAL);
            vp.setCertificates(new X509Certificate[] {certificate});
            vp.setInternalUse(true);
            Map<String, String>[] nss = new Map[] {namespaces};
            // The whole license file is read into memory. The finally block below releases that
            // buffer whether verification succeeds or throws.
            DataFunnel source = new DataFunnel(FileUtils2.readBytes(licenseFile), null);
            try {
                VerificationRequest vr = new VerificationRequest(vp, new String[] {"/license/ns1:Signature"}, nss, false, new XPath[0],
                        false, false, false, source, new ProcessState());
                // verify the digital signature
                vp.setEnforceValidity(false);
                if (!SecurityChecker.getInstance().verify(vr)) {
                    throw new InvalidSignatureException(ResourceBundleWrapper.LOGGING.getString(
                            "LICENSE_SIGNATURE_VERIFICATION_FAILED"));
                }
                logger.info("LICENSE_SIGNATURE_VERIFIED");
            } finally {
                source.clearContent();
            }

        } catch (CertificateException | com.ralreza.server.security.SecurityException | IOException e) {
            logger.warning("LICENSE_SIGNATURE_VERIFICATION_FAILED", e);
            throw new InvalidSignatureException(ResourceBundleWrapper.LOGGING.getString("LICENSE_SIGNATURE_VERIFICATION_FAILED"), e);
        }
    }

    /**
     * Checks that the system id corresponds to that specified within the license file. The id type and id must both match.
     * 
     * @throws WrongIdException
     *             the {@link WrongIdException} is thrown whenever a mismatch between the system id and that stored in the license file is
     *             found.
     */
    private final void checkSystemId() throws WrongIdException {
        List<String> expectedIds = new ArrayList<>();

        try {
            IdType idType = license.getIdType();
            // IdType ANY accepts any machine and skips the comparison. HD is always rejected. For
            // MAC, the license id only has to equal one of the host's addresses.
            switch (idType) {
                case IP:
                    expectedIds.add(NetworkUtils.getHostAddress());
                    break;
                case MAC:
                    expectedIds.addAll(NetworkUtils.getMacAddresses());
                    break;
                case HOST_NAME:
                    expectedIds.add(NetworkUtils.getHostName());
                    break;
                case HD:
                    throw new WrongIdException(ResourceBundleWrapper.LOGGING.getString("LICENSE_HD_ID_NOT_SUPPORTED"));
                case UUID:
                    expectedIds.add(SystemUtil.getUuid());
                    break;
                case SERIAL_NUMBER:
                    expectedIds.add(LinuxUtils.getSystemSerialNumber());
                    break;
                case ANY:
                    return;
                default:
                    throw new WrongIdException();
            }
        } catch (IOException e) {
            logger.warning("LICENSE_COULD_NOT_RETRIEVE_SYSTEM_ID", e);
            throw new WrongIdException(ResourceBundleWrapper.LOGGING.getString("LICENSE_COULD_NOT_RETRIEVE_SYSTEM_ID"));
        }

        String expectedId = license.getId();

        // The comparison is exact and case-sensitive against each collected value. An empty list,
        // for example a host reporting no MAC addresses, never matches.
        if (expectedIds.isEmpty() || !expectedIds.contains(expectedId)) {
            throw new WrongIdException(ResourceBundleWrapper.LOGGING.getString("LICENSE_ID_MISMATCH", new Object[] {expectedId, expectedIds}));
        }
    }

    /**
     * Checks that the platform specified with the license corresponds to that obtained from the system utility method, or isn't "any".
     * 
     * @throws WrongPlatformException
     *             the {@link WrongPlatformException} is thrown whenever a mismatch between the system platform and that stored in the
     *             license file is found.
     */
    private final void checkPlatform() throws WrongPlatformException {
        // "any" (in any letter case) disables the platform check.
        if ("any".equalsIgnoreCase(license.getPlatform())) {
            return;
        }
        String currentPlatform = null;
        // Appliance is tested before the operating systems, so a system for which both isAppliance
        // and isLinux hold is reported as "appliance", and a Linux license will not match it.
        if (SystemUtil.isAppliance()) {
            currentPlatform = "appliance";
        } else if (SystemUtil.isLinux()) {
            currentPlatform = OperatingSystem.LINUX.getName();
        } else if (SystemUtil.isWindows()) {
            currentPlatform = OperatingSystem.WINDOWS.getName();
        } else if (SystemUtil.isAix()) {
            currentPlatform = OperatingSystem.AIX.getName();
        } else if (SystemUtil.isSunOs()) {
            currentPlatform = OperatingSystem.SUN.getName();
        } else if (SystemUtil.isHpUx()) {
            currentPlatform = OperatingSystem.HPUX.getName();
        } else {
            throw new WrongPlatformException(ResourceBundleWrapper.LOGGING.getString("LICENSE_PLATFORM_NOT_SUPPORTED"));
        }
        if (currentPlatform == null || !currentPlatform.equalsIgnoreCase(license.getPlatform())) {
            throw new WrongPlatformException(ResourceBundleWrapper.LOGGING.getString("LICENSE_PLATFORM_MISMATCH", new Object[] {license.getPlatform(),
                    currentPlatform}));
        }
    }

    /**
     * Checks that the firmware version supplied with the license corresponds to that obtained from the system utility method.
     * 
     * @throws LicenseExpiredException
     *             the {@link LicenseExpiredException} is thrown whenever the firmware version is newer than that stored in the
     *             license file.
     */
    private final void checkFirmwareVersion() throws LicenseExpiredException {
        checkVersionSupported(Version.SYSTEM_VERSION, license.getVersion());
    }

    /**
     * Perform a license version check on the current system.
     *
     * @param systemVersion The version of the current system
     * @param licenseVersion The highest version we're actually licensed to use.
     *
     * @throws LicenseExpiredException The current system version is ahead of what the license says
     */
    public static void checkVersionSupported(final Version systemVersion, final String licenseVersion)
            throws LicenseExpiredException {
        Semver javaSystemVersion = systemVersion.getSemVersion();
        // The license version is parsed leniently, so values such as "2" or "2.5" without all
        // three components are accepted.
        Semver javaLicenseVersion = new Semver(licenseVersion, Semver.SemverType.LOOSE);

        // Throws only when the licensed version is strictly older than the running system. For
        // example, a license for 2.4.9 on system 2.5.0 throws, while a license for 2.5 on 2.5.3
        // passes.
        if (isOlderThan(javaLicenseVersion, javaSystemVersion)) {
            throw new LicenseExpiredException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FIRMWARE_VERSION_NOT_SUPPORTED",
                    javaLicenseVersion));
        }
    }

    /**
     * Check if one version is older than another, comparing the Major, Minor, and Patch components in order. Missing minor or patch
     * components of the left version are not considered older.
     *
     * @param left is this the version that is the older?
     * @param right the future version that the left version must be older than
     *
     * @return is this version older, than the version passed in
     */
    private static boolean isOlderThan(final Semver left, final Semver right) {
        Integer leftMajor = left.getMajor();
        Integer leftMinor = left.getMinor();
        Integer leftPatch = left.getPatch();

        Integer rightMajor = right.getMajor();
        Integer rightMinor = right.getMinor();
        Integer rightPatch = right.getPatch();

        // Major versions decide first. For example, 2.9.9 is older than 3.0.0.
        if (leftMajor.intValue() != rightMajor.intValue()) {
            return leftMajor < rightMajor;
        }
        // A left version with no minor component covers every release of its major. For example, a
        // "2" license accepts 2.7.1.
        if (leftMinor == null) {
            return false;
        }
        if (leftMinor.intValue() != rightMinor.intValue()) {
            return leftMinor < rightMinor;
        }
        // A left version with no patch component covers every patch of its minor. For example, 2.5
        // is not older than 2.5.3, but 2.5.1 is.
        return leftPatch != null && leftPatch < rightPatch;
    }

    /**
     * Checks that the number of cores specified within the license file is not exceeded by the system in place.
     * 
     * @throws WrongCoresException
     *             the {@link WrongCoresException} is thrown whenever the number of system cores exceeds that stored in the the license file.
     */
    private void checkCores() throws WrongCoresException {
        int licensedCores = license.getCores();
        // A cores value of zero or below means the license sets no core limit.
        if (licensedCores <= 0) {
            // optional in the license
            return;
        }
        // This counts processors visible to the JVM, which container CPU limits can lower below
        // the host's count.
        int currentCores = Runtime.getRuntime().availableProcessors();
        if (currentCores > licensedCores) {
            throw new WrongCoresException(ResourceBundleWrapper.LOGGING.getString("LICENSE_CORES_MISMATCH",
                    new Object[] {Integer.toString(licensedCores), Integer.toString(currentCores)}));
        }
    }

    /**
     * Checks that the total memory available in the system in place is not considered to be excessive.
     * 
     * @throws LicenseException
     *             the {@link LicenseException} is thrown whenever the maximum amount of memory is considered to be excessive.
     */
    private void checkMaxMemory() throws LicenseException {
        // A positive licensed limit always applies. Without one, only virtual machines are held to
        // the default of 64 gigabytes as converted by BinaryDataUnit; physical machines are not
        // limited.
        long maxMemory = license.getMaxMemory();
        if (maxMemory > 0) {
            checkMemoryLimit(maxMemory);
        } else if (LinuxUtils.isVirtualMachine()) {
            checkMemoryLimit(DEFAULT_MAX_MEMORY);

        }
    }

    /**
     * Checks the memory assigned to the system doesn't exceed the set limit<br>
     * This method will prefer the cgroup value over Xmx if available.
     * 
     * @param limit the max limit of memory to check for in bytes
     *
     * @throws LicenseException the {@link LicenseException} is thrown whenever the system's assigned memory exceeds the set limit
     */
    private void checkMemoryLimit(final long limit) throws LicenseException {
        long maxMemory = getMemoryLimit();
        // Long.MAX_VALUE means no limit could be determined, and such a system always passes. Any
        // other value must not exceed the limit, in bytes.
        if (maxMemory != Long.MAX_VALUE && maxMemory > limit) {
            throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_MAX_MEMORY", Long.toString(limit)));
        }
    }

    /**
     * Reads the max configured memory limit from the container cgroup memory limit path or fallback to Xmx<br>
     * Returns Long.MAX_VALUE if no limit found
     * 
     * @return the configured memory limit
     */
    public static long getMemoryLimit() {
        // The cgroup files are consulted only inside a container. The first path yielding a
        // positive number wins, and otherwise the JVM heap maximum is used.
        if (ContainerDetector.isContainer()) {
            for (String path: CGROUP_MEMORY_LIMIT_PATHS) {
                long max = readCgroupLimit(path);
                if (max > 0) {
                    return max;
                }
            }
        }

        // The JVM reports Long.MAX_VALUE here when the heap has no inherent limit, which
        // checkMemoryLimit treats as unlimited.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns 0 for a missing file, a read error, or non-numeric content. For example, a cgroup v2
     * memory.max containing "max" makes the caller move on to the next path or to the JVM maximum.
     */
    private static long readCgroupLimit(final String pathName) {
        try {
            File memLimitFile = new File(pathName);
            if (!memLimitFile.exists()) {
                return 0L;
            }
            String maxMemory = FileUtils2.readText(memLimitFile);
            return Long.parseLong(maxMemory.trim());
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
    }

    private void checkRevocation() throws LicenseException {
        String signatureId = license.getSignatureId();
        // The lookup is an exact, case-sensitive string match against the lowercase hex ids listed
        // above.
        if (REVOKED_SIGNATURE_IDS.contains(signatureId)) {
            throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_REVOKED_LICENSE", signatureId));
        }
    }

    @Override
    public final boolean supportsFeature(final Feature feature) {
        EnumMap<Feature, String> features = license.getFeatures();
        Product product = license.getProduct();
        // A feature counts as supported if the license lists it explicitly or the product implies
        // it. With no product, only explicit entries count.
        return features.containsKey(feature) || isImplicitlySupported(product, feature);
    }

    /**
     * Checks whether the license implicitly supports the feature. A feature is considered to be implicitly supported if it belongs to the
     * set of features implicitly supported by the product.
     * 
     * @param product the product
     * @param feature the feature
     * @return true if the feature is implicitly supported
     */
    private static final boolean isImplicitlySupported(final Product product, final Feature feature) {
        Set<Feature> supportedFeatures = Collections.emptySet();
        if (product != null) {
            supportedFeatures = product.getImplicitlySupportedFeatureSet();
        }
        return supportedFeatures.contains(feature);
    }

    @Override
    public final int getConnectionLimit() {
        return maxConnections;
    }

    @Override
    public final Set<Locale> getLicensedLocales() {
        return Collections.unmodifiableSet(locales);
    }

    @Override
    public final void loadLicense(final byte[] data) throws LicenseException {
        logger.info("LICENSE_IMPORTING");
        AccessManager accessManager = AccessManager.getInstance();

        // make sure the user has permission to import a new license
        if (!accessManager.hasMenuPermission(MenuManager.getInstance().getMenu(MenuId.GENERAL_INFO), 2)) {
            AccessUser user = accessManager.getCurrentSession().getUser();
            throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_NO_PERMISSION_TO_IMPORT",
                    new Object[] {user.getUsername()}));
        }

        // backup the current license file
        File backupFile = new File(licenseFile.getParent() + File.separator + "license.bak");

        // remove the existing backup file
        backupFile.delete();
        // The old backup is deleted first so that the rename can succeed. If the rename still
        // fails, the import goes ahead with no backup to restore.
        if (licenseFile.exists()) {
            // try to backup the licenseFile
            if (licenseFile.renameTo(backupFile)) {
                logger.info("LICENSE_BACKUP_CREATED");
                logger.finer("backed up license file to " + backupFile.getPath());
            } else {
                logger.warning("LICENSE_BACKUP_FAILED");
            }
        }

        // create the new license file
        try {
            // copy the license data to the newly created file
            try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
                fos.write(data);
            }

            // loadLicense clears the check cache, so validate performs a full check here. An
            // imported file must therefore both parse and pass every check before the backup is
            // discarded.
            loadLicense(licenseFile);
            validate();
            logger.info("LICENSE_IMPORTED_SUCCESSFULLY");

            // there's no backup file anymore
            backupFile.delete();

            // notify the registered listeners for this change in the license
            notifyListeners();
        } catch (IOException e) {
            logger.warning("LICENSE_FAILED_TO_WRITE_LICENSE_FILE", e);
            throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("LICENSE_FAILED_TO_WRITE_LICENSE_FILE"));
        } catch (LicenseException e) {
            logger.warning("LICENSE_FAILED_TO_LOAD_LICENSE", e);
            // restore the backup file
            logger.finer("trying to restore backup file from " + backupFile.getPath() + " to " + licenseFile.getPath());
            // On rejection the imported file is removed and the backup moved back. The reload
            // restores the previous license in memory, and its failure is ignored so that the
            // original rejection reaches the caller.
            licenseFile.delete();
            boolean moved = backupFile.renameTo(licenseFile);
            try {
                if (moved) {
                    logger.info("LICENSE_BACKUP_RESTORED");
                } else {
                    logger.warning("LICENSE_BACKUP_RESTORE_FAILED");
                }
                // reload the license
                loadLicense(licenseFile);
            } catch (LicenseException lex) {
                // ignore
            }
            // rethrow the exception since we failed to load the license
            throw e;
        }
    }

    /**
     * Creates a default license that is used to hold essential system information such as the {@link Product}.
     * <p/>
     * This license is used if no licence is currently held.
     * 
     * @return the default {@link License}
     */
    private final License createDefaultLicense() {
        License license = new License();
        license.setProduct(loadProduct());
        license.setSerialNumber("0000000000");
        // The default license carries only the product, a serial number of zeros and the SPECTRUM
        // feature with an empty value.
        EnumMap<Feature, String> licenseFeatures = new EnumMap<Feature, String>(Feature.class);
        licenseFeatures.put(Feature.SPECTRUM, "");
        license.setFeatures(licenseFeatures);
        return license;
    }

    /**
     * Formats a map of features to look like a comma separated list.
     * 
     * @param features the features to format
     * @return the formatted string of features
     */
    private final String formatFeatures(final EnumMap<Feature, String> features) {
        StringBuilder buffer = new StringBuilder();
        // EnumMap iterates in the enum's declaration order, so the output order is stable. An
        // empty map yields an empty string.
        Iterator<Feature> iterator = features.keySet().iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            buffer.append(feature.getDisplayString(features.get(feature)));
            if (iterator.hasNext()) {
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    @Override
    public final void addLicenseListener(final LicenseEvent listener) {
        // Null listeners are rejected up front, and a listener already present, by equals, is not
        // added twice.
        if (listener == null) {
            throw new NullPointerException();
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public boolean isExpired() {
        if (licenseFile.exists()) {
            boolean deleted = licenseFile.delete();
            if (deleted) {
                lastCheckDate = null;
                logger.info("LICENSE_FILE_REMOVED");
                return true;
            } else {
                logger.warning("LICENSE_REMOVE_FAILED");
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the reference to the actual file holding the license.
     * 
     * @return the actual license file
     */
    @Override
    public File getLicenseFile() {
        return licenseFile;
    }

    /**
     * Sends a notification to all registered listeners. This is invoked whenever a license is imported.
     */
    private final void notifyListeners() {
        LicenseImportEvent event = new LicenseImportEvent(getLicense());
        // Listeners run on the importing thread while the list is locked. If handle registers a
        // new listener, the list changes during iteration and ArrayList's iterator throws
        // ConcurrentModificationException.
        synchronized (listeners) {
            for (LicenseEvent listener : listeners) {
                listener.onLicenseImported(event);
            }
        }
    }

    /**
     * Listens to TimeChange events and resets the last license check date in order to force the a license check to take place whenever the
     * time change occurs.
     * 
     * @param event
     *            the TimeChangeEvent
     */
    @Override
    public final void onTimeChange(final TimeChangeEvent event) {
        // Clearing the cache forces the next validate to run in full. Otherwise a clock set back
        // by a week would make the elapsed time negative and skip checks for about eight days.
        lastCheckException = null;
        lastCheckDate = null;
    }

    @Override
    public boolean isCommandCenterMode() {
        return supportsFeature(Feature.COMMAND_CENTER);
    }

    @Override
    public String getProductName() {
        final Product product = getProduct();
        return product == null ? null : product.getName();
    }
}
