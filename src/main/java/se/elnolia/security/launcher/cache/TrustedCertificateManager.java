/*
 * Builds the array of trusted certificates that code-signing roots are matched against. The slots
 * from zero up to the alias count hold keystore certificates in alias order, and the slots after
 * them hold the signer certificates of the code that contains this class. A slot stays null when
 * its alias is missing or its certificate is not X509. Certificates outside their validity dates
 * are still added with only a logged warning, and invalid signer certificates are also reported to
 * the security log.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.util.LauncherTool;
import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.utils.EmLogger;

/*
 * This class is used to manage the trusted certificates:
 *  1. Import certificates from the signers 
 *  2. Import certificates from emas.keystore file
 */
class TrustedCertificateManager {

   private static final EmLogger LOG = EmLogger.LAUNCHER;

   /**
    * Built anew on each getTrustedCerts call and written only through the two load methods.
    */
   private X509Certificate[] trustedCerts;

   /**
    * Password used to open the keystore resource.
    */
   private char[] storepass = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
   
   private static final String KEYSTORE_LABEL = "keystore";
   private static final String SSW_LABEL = "SSW";

   /**
    * The order of these aliases fixes each keystore certificate's slot and where the signer
    * certificates begin.
    */
   private final static String[] rootCertificateAlias = { "root","sswa_root", "sswb_root", "sswc_root","sswd_root" };

   X509Certificate[] getTrustedCerts() throws LauncherException {
      LOG.finest("Trying to get the certificate from emas key store ");
      Certificate[] keystoreRootCerts = getCertificateFromKeyStore();
      LOG.finest("Got trusted certificates: " + keystoreRootCerts.toString() + " from emas key store.\n");
      
      
      CodeSource thisCodeSource = this.getClass().getProtectionDomain().getCodeSource();
      LOG.finest("Trying to get self-signed certificates");
      Certificate[] certificatesByLauncher = thisCodeSource.getCertificates();
      if(certificatesByLauncher == null){
         LOG.finest("No SSW certificates found.\n");
         // With five aliases and three signer certificates the array has eight slots: 0 to 4 for
         // the keystore and 5 to 7 for the signers.
         trustedCerts = new X509Certificate[rootCertificateAlias.length];
      }else{
         LOG.finest("Got trusted certificates: " + certificatesByLauncher.toString() + " from SSW.\n");
         trustedCerts = new X509Certificate[certificatesByLauncher.length+rootCertificateAlias.length];
      }
      
      // The keystore array always has one entry per alias, so it fits the first slots whatever was
      // found.
      loadTrustedCertsFromKeyStore(keystoreRootCerts);
      if(certificatesByLauncher != null)
         loadTrustedCertsByLauncher(certificatesByLauncher);

      return trustedCerts;
   }

   private void loadTrustedCertsFromKeyStore(Certificate[] certificates) {

      // Null entries from missing aliases are skipped without a log line and leave their slot
      // empty.
      for (int i = 0; i < certificates.length; i++) {
         if (certificates[i] instanceof X509Certificate) {

            X509Certificate x509Cert = (X509Certificate) certificates[i];
            try {
               x509Cert.checkValidity();
               LOG.fine("Added keystore trusted certificate with SubjectDN: " + x509Cert.getSubjectDN()+"\n");
            } catch (CertificateException ce) {
               // Continue working. Just log the fact the certificate is not valid.
               LOG.warning("The certificate form emas.keystore file has expired, Certificate with SubjectDN = " + x509Cert.getSubjectDN());
            }

            // Stored at the same index as its alias.
            trustedCerts[i] = x509Cert;

         } else if (certificates[i] != null) {
            // This should not happen. All certificates expected to be X509.
            LOG.severe("Trusted Certificate from keystore is not X509. Type= " + certificates[i].getType());
         }
      }
   }
   
   private void loadTrustedCertsByLauncher(Certificate[] certificates) {
      List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();
      for (int i = 0; i < certificates.length; i++) {
         if (certificates[i] instanceof X509Certificate) {

            X509Certificate x509Cert = (X509Certificate) certificates[i];
            try {
               x509Cert.checkValidity();
               LOG.fine("Added SSW trusted certificate with SubjectDN: " + x509Cert.getSubjectDN()+"\n");
            } catch (CertificateException ce) {
               // Continue working. Just log the fact the certificate is not valid.
               LOG.severe("The certificate of launcher.jar has expired, please update launcher.jar or reinstall EM.");
               LOG.severe("Certificate with SubjectDN = " + x509Cert.getSubjectDN() + " is not valid, " + ce);
               expiredCerts.add(x509Cert);
            }
             
            // Offset by the alias count so that signer certificates never overwrite keystore
            // slots.
            trustedCerts[i+rootCertificateAlias.length] = x509Cert;

         } else {
            // This should not happen. All certificates expected to be X509.
            LOG.severe("Trusted Certificate from launcher is not X509. Type= " + certificates[i].getType());  
         }
      }
      
      // The security log names the jar from the current launcher path and uses the launcher type
      // reported by SecurityLogTool.
      String jarFileWithPath = LauncherTool.getCurrentLauncherPath();
      LOG.fine("isUseClientLauncher : " + SecurityLogTool.isUseClientLauncher);
      String launcherType = SecurityLogTool.getLauncherTypeInTrustedCertificate();
      LOG.fine("launchType : " + launcherType);
      
      File launcherFile = new File(jarFileWithPath);
      if (expiredCerts.size() > 0) {
         SecurityLogTool.writeEMSecurityLog(jarFileWithPath, expiredCerts, "LOCAL", launcherType, launcherFile.getName());
      }
      // The launcher is recorded even when all of its certificates are valid.
      SecurityLogTool.putDataIntoList(launcherFile.getName(),"LOCAL",launcherType);
   }
   
   private Certificate[] getCertificateFromKeyStore() {
      KeyStore ks =null;
      try {
         ks = KeyStore.getInstance("JKS");
         LOG.finest("Get keystore instance "+ks.toString());
         // The keystore is read as a resource relative to the Cache class; load failures are only
         // logged, and the lookups below still run.
         InputStream is = Cache.class.getResourceAsStream("emas.keystore");
         ks.load(is, storepass);
      } catch (KeyStoreException e) {
         LOG.severe("Get JKS keystore instance exception");
      } catch (NoSuchAlgorithmException e) {
         LOG.severe("Keystore load algorithm exception");
      } catch (CertificateException e) {
         LOG.severe("Keystore load certificate exception");
      } catch (IOException e) {
         LOG.severe("Keystore load IO exception");
      }
      
      // Always one entry per alias and never null, so getTrustedCerts can size and fill its first
      // slots without checks on the array itself.
      Certificate[] certificates=new Certificate[rootCertificateAlias.length];
      if (null != ks) {
         for(int i=0; i<rootCertificateAlias.length; i++){
            try {
               // A failed lookup is logged and leaves that entry null, and the loop moves on to
               // the next alias.
               certificates[i] = ks.getCertificate(rootCertificateAlias[i]);
            } catch (KeyStoreException e) {
               LOG.severe("Get root certificate exception");
            }
         }
      }
      
      return certificates;
   }
}
