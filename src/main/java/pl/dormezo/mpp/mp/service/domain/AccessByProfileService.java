package pl.dormezo.mpp.mp.service.domain;

public interface AccessByProfileService {

   /**
    * Sprawdza czy podany profil lub dowolny z produktów ma prawo do odczytu.
    *
    * @param profileCode - kod profilu (kategorii)
    * @return true jeśli prawo jest możliwe
    */
   boolean isReadRight(String profileCode);

   default boolean isNoReadRight(String profileCode) {
      return !isReadRight(profileCode);
   }

   /**
    * Sprawdza czy podany profil lub dowolny z produktów ma prawo do zapisu.
    *
    * @param profileCode - kod profilu (kategorii)
    * @return true jeśli prawo jest możliwe
    */
   boolean isWriteRight(String profileCode);

   /**
    * The implementation accepts either right: the import right (for a non-blank profile only) or
    * the write right.
    */
   boolean containsImportAndWriteRights(String profileCode);

   /**
    * Both rights are required here.
    */
   boolean containsHyperonStudioModificationAndWriteRights(String profileCode);


}
